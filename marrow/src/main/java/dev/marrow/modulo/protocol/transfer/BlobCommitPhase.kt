/*
 * Stages a blob moves through until it is committed or rejected.
 */
package dev.marrow.modulo.protocol.transfer

enum class BlobCommitPhase {
    MISSING,
    PARTIAL,
    RECEIVING,
    COMPLETE_UNVERIFIED,
    HASHING,
    VALIDATING_KIND,
    COMMITTED,
    INVALID_ARTIFACT,
}
