/*
 * Implements per-type get, set and remove over a container fetched anew from a lambda on each
 * call. Every operation first runs ensureUsable, then checks that the type belongs to
 * ownerNamespace, and only then maps the type id through that container's own storageKey. Values
 * pass through DataEnvelopes for encoding and decoding, and nothing is cached between calls.
 */
package dev.marrow.modulo.kernel.storage

import dev.marrow.modulo.common.content.DataAccess
import dev.marrow.modulo.common.content.DataEnvelopes
import dev.marrow.modulo.common.content.DataScope
import dev.marrow.modulo.common.content.DataType

/**
 * Data access backed by a host-embedded envelope container rather than a modulo-owned file: the
 * owner's container is located anew on every operation.
 */
internal class EmbeddedEnvelopeAccess(
    private val ownerNamespace: String,
    private val scope: DataScope,
    private val ensureUsable: () -> Unit,
    private val container: () -> EmbeddedEnvelopeContainer,
) : DataAccess {
    /**
     * Identity-keyed scopes fail at construction, so an instance exists only for instance-attached
     * scopes.
     */
    init {
        require(!scope.identityKeyed) { "$scope is identity-keyed, not instance-attached" }
    }

    override fun <T> get(type: DataType<T>): T? {
        ensureUsable()
        requireOwnedNamespace(ownerNamespace, type)
        val target = container()
        // A missing key returns null without calling the decoder.
        val stored = target.read(target.storageKey(type.id)) ?: return null
        return DataEnvelopes.decode(type, stored)
    }

    override fun <T> set(type: DataType<T>, value: T) {
        ensureUsable()
        requireOwnedNamespace(ownerNamespace, type)
        val target = container()
        val envelope = DataEnvelopes.encode(type, value)
        target.write(target.storageKey(type.id), envelope)
    }

    override fun remove(type: DataType<*>) {
        ensureUsable()
        requireOwnedNamespace(ownerNamespace, type)
        val target = container()
        target.remove(target.storageKey(type.id))
    }
}
