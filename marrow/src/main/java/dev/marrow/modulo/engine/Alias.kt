/*
 * Bundles one entry's value with an optional holder, states, tags, wiring and callbacks, each
 * defaulting to empty or a no-op.
 */
package dev.marrow.modulo.engine

internal class Alias(
    val value: Any,
    val intrusiveHolder: Any? = null,
    val states: List<Any> = emptyList(),
    val tags: Set<String> = emptySet(),
    val onRegistered: (Any) -> Unit = {},
    val afterStates: () -> Unit = {},
    val wiring: List<Wiring> = emptyList()
)
