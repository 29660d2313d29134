/*
 * Reports one entry's commit status under the same 0–65535 index bound.
 */
package dev.marrow.modulo.protocol.client

data class SyncBlobCommitResult(val entryIndex: Int, val status: SyncCommitStatus) {
  init { require(entryIndex in 0..0xffff) { "Commit index is outside u16" } }
}
