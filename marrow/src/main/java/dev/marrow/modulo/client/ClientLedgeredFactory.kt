package dev.marrow.modulo.client

/**
 * Constructs one client ledgered value, using the [ClientContentLookup] for
 * references to committed content.
 */
fun interface ClientLedgeredFactory {
    /**
     * The returned entry carries the value together with its wiring; the lookup reaches committed
     * content only.
     */
    fun create(content: ClientContentLookup): ClientEntry<Any>
}
