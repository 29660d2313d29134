/*
 * Events that BlobCommitMachine.advance turns into moves between blob commit phases.
 */
package dev.marrow.modulo.protocol.transfer

enum class BlobCommitEvent {
    PARTIAL_FOUND,
    RECEIVE_STARTED,
    ALL_CHUNKS_DURABLE,
    HASH_STARTED,
    DIGEST_VERIFIED,
    KINDS_VALIDATED,
    CORRUPT,
    INVALID,
    CANCEL,
}
