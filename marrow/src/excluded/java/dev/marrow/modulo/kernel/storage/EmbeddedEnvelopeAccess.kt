package dev.marrow.modulo.kernel.storage

import dev.marrow.modulo.common.content.DataAccess
import dev.marrow.modulo.common.content.DataEnvelopes
import dev.marrow.modulo.common.content.DataScope
import dev.marrow.modulo.common.content.DataType

/**
 * Scoped modulo data access over a map of versioned envelope bytes embedded in a host container at an opaque
 * [EmbeddedEnvelopeContainer.storageKey]. No caching: every call reads or writes the container directly.
 */
class EmbeddedEnvelopeAccess(
    private val ownerNamespace: String,
    private val scope: DataScope,
    private val ensureUsable: () -> Unit,
    private val container: () -> EmbeddedEnvelopeContainer,
) : DataAccess {
    init {
        // only instance-attached scopes are embedded in a host container
        require(!scope.identityKeyed) { "$scope is identity-keyed, not instance-attached" }
    }

    override fun <T> get(type: DataType<T>): T? {
        ensureUsable()
        requireOwnedNamespace(ownerNamespace, type)
        val holder = container()
        val bytes = holder.read(holder.storageKey(type.id)) ?: return null
        return DataEnvelopes.decode(type, bytes)
    }

    override fun <T> set(type: DataType<T>, value: T) {
        ensureUsable()
        requireOwnedNamespace(ownerNamespace, type)
        val holder = container()
        val encoded = DataEnvelopes.encode(type, value)
        // the scope's bounds apply to the whole holder as it would be after this write
        val key = holder.storageKey(type.id)
        // Starts at one for the envelope being written. The old value under the same key is
        // skipped because this write replaces it. A holder with 10 and 20 bytes that has the 20
        // overwritten by 30 gives 2 entries and 40 bytes.
        var resultingEntries = 1
        var resultingBytes = encoded.size
        for ((storageKey, byteCount) in holder.entryLengths()) {
            if (storageKey == key) continue
            resultingEntries++
            resultingBytes += byteCount
        }
        check(resultingEntries <= scope.maximumEntries) {
            "${scope.name.lowercase()} holder exceeds ${scope.maximumEntries} modulo data entries"
        }
        check(resultingBytes <= scope.maximumBytes) {
            "${scope.name.lowercase()} holder exceeds ${scope.maximumBytes} modulo data bytes"
        }
        // Reached only when both bounds hold, so a rejected write leaves the holder unchanged.
        holder.write(key, encoded)
    }

    override fun remove(type: DataType<*>) {
        ensureUsable()
        requireOwnedNamespace(ownerNamespace, type)
        val holder = container()
        // Removal only shrinks the holder, so no bound is checked.
        holder.remove(holder.storageKey(type.id))
    }
}
