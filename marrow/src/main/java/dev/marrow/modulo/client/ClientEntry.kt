package dev.marrow.modulo.client

/**
 * A client stage's typed registry entry: one value plus the wiring that
 * attaches to it.
 */
class ClientEntry<T : Any>(
    val value: T,
    val wiring: List<ClientWiring> = emptyList(),
)
