/*
 * Pairs a ledger with a registry delta as one value.
 */
package dev.marrow.modulo.content

data class ContentPlan(
    val ledger: ContentLedger,
    val delta: RegistryDelta,
)
