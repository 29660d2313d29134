/*
 * Collects a module's client content factories into one CollectedContentFactories and throws
 * IllegalArgumentException when a key comes in twice within its map. Ledgered factories are keyed
 * by the registry kind their lane resolves to plus the content key. Native factories and client
 * mappers are keyed by content key alone.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.client.ClientContentFactories
import dev.marrow.modulo.client.ClientLedgerLane
import dev.marrow.modulo.client.ClientLedgeredFactory
import dev.marrow.modulo.client.ClientMapperLane
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.common.content.NativeRegistryFactory
import dev.marrow.modulo.content.ContentRegistryKind

/** Gathers a module's ledgered, native and client-mapper factories into a [CollectedContentFactories]. */
internal class ContentFactoryCollector : ClientContentFactories {
    /**
     * Filled only through the three override methods below; callers read it once registration is
     * done.
     */
    val collected = CollectedContentFactories()

    override fun ledgeredEntry(
        lane: ClientLedgerLane,
        key: ContentKey,
        factory: ClientLedgeredFactory,
    ) {
        val kind = kindOf(lane)
        // The key pairs kind with content key, so the same ContentKey may appear once per ledgered
        // kind without a duplicate error.
        if (collected.ledgered.put(LedgeredKey(kind, key), factory) != null) {
            throw IllegalArgumentException("${kind.name} factory $key registered twice")
        }
    }

    override fun nativeEntry(key: ContentKey, factory: NativeRegistryFactory) {
        if (collected.natives.put(key, factory) != null) {
            throw IllegalArgumentException("Native client factory $key registered twice")
        }
    }

    override fun clientMapper(lane: ClientMapperLane, key: ContentKey, value: Any) {
        // The lane is stored in the value, not the key, so one ContentKey used on two mapper lanes
        // still counts as a duplicate.
        if (collected.clientMappers.put(key, ClientMapperEntry(lane, value)) != null) {
            throw IllegalArgumentException("Client-mapper factory $key registered twice")
        }
    }

    private companion object {
        /** Only ledgered registries bind a kind; native ones must go through nativeEntry instead. */
        fun kindOf(lane: ClientLedgerLane): ContentRegistryKind {
            val kind = ContentRegistryKind.byRegistryKey(lane.registry.value)
            // An unknown registry key (null) and the NATIVE kind are both refused here, so a
            // ledgered lane can never yield NATIVE.
            if (kind == null || kind == ContentRegistryKind.NATIVE) {
                throw IllegalArgumentException(
                    "Ledger lane ${lane.name} names registry ${lane.registry}, which this wire " +
                        "revision does not ledger; register it through nativeEntry instead",
                )
            }
            return kind
        }
    }
}
