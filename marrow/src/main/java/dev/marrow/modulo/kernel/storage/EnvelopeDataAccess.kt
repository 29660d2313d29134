/*
 * Implements DataAccess by running ensureUsable, confining each DataType to the owner's namespace
 * and then delegating to whatever EnvelopeDocument the supplier currently returns. Payloads are
 * encoded and decoded with DataEnvelopes, and each one is stored with its type's version.
 */
package dev.marrow.modulo.kernel.storage

import dev.marrow.modulo.common.content.DataAccess
import dev.marrow.modulo.common.content.DataEnvelopes
import dev.marrow.modulo.common.content.DataType

/** Namespace-confined access handle; it opens no file and stores no descriptor. */
internal class EnvelopeDataAccess(
    private val ownerNamespace: String,
    private val ensureUsable: () -> Unit,
    private val document: () -> EnvelopeDocument,
) : DataAccess {
    override fun <T> get(type: DataType<T>): T? {
        ensureUsable()
        requireOwnedNamespace(ownerNamespace, type)
        val stored = onCurrentDocument { it.read(type.id) } ?: return null
        // Decoding receives the version stored with the payload, which may differ from
        // type.version.
        return DataEnvelopes.decodePayload(type, stored.version, stored.payload)
    }

    override fun <T> set(type: DataType<T>, value: T) {
        ensureUsable()
        requireOwnedNamespace(ownerNamespace, type)
        val payload = DataEnvelopes.encodePayload(type, value)
        onCurrentDocument { it.write(type.id, BoundedEnvelopeStore.StoredEnvelope(type.version, payload)) }
    }

    override fun remove(type: DataType<*>) {
        ensureUsable()
        requireOwnedNamespace(ownerNamespace, type)
        // The Boolean returned by delete is ignored.
        onCurrentDocument { it.delete(type.id) }
    }

    /**
     * The supplier is called again on every attempt, so a retired document can be replaced by a
     * fresh one.
     */
    private fun <R> onCurrentDocument(action: (EnvelopeDocument) -> R): R {
        var attempt = 0
        while (true) {
            try {
                return action(document())
            } catch (failure: RetiredDocumentException) {
                // A document retired between lookup and operation is looked up
                // again; the bound keeps repeated retirement from spinning.
                attempt++
                if (attempt >= MAXIMUM_RESOLUTION_ATTEMPTS) {
                    // After four retirements in a row, the fourth exception is rethrown; any other
                    // exception propagates on the first attempt.
                    throw failure
                }
            }
        }
    }

    private companion object {
        const val MAXIMUM_RESOLUTION_ATTEMPTS = 4
    }
}

fun requireOwnedNamespace(ownerNamespace: String, type: DataType<*>) {
    // The namespace is the text before the first colon: "ns:x" gives "ns", and an id with no colon
    // must equal the namespace as a whole.
    check(type.id.substringBefore(':') == ownerNamespace) {
        "$ownerNamespace may not use data type ${type.id} in another namespace"
    }
}
