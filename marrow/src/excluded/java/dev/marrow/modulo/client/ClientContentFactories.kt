package dev.marrow.modulo.client

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.common.content.NativeRegistryFactory

/**
 * The client loader's content registration carriers: ledgered factories keyed
 * by lane, client mapper lanes, and native registry entries.
 */
interface ClientContentFactories {

    /**
     * Registers a factory that the client ledger runs for the given vanilla registry lane.
     */
    fun ledgeredEntry(
        lane: ClientLedgerLane,
        key: ContentKey,
        factory: ClientLedgeredFactory,
    )

    /**
     * Binds a value to a mapper lane whose holder was already validated when the lane was
     * constructed.
     */
    fun clientMapper(lane: ClientMapperLane, key: ContentKey, value: Any)

    /** Registers an entry through the native-ingress lane. */
    fun nativeEntry(key: ContentKey, factory: NativeRegistryFactory)
}
