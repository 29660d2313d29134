/*
 * Names a committed blob by entry index and digest, with the index kept to 0–65535.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Digest

/** One blob commit entry. */
data class SyncBlobCommit(val entryIndex: Int, val digest: Digest) {
  init { require(entryIndex in 0..0xffff) { "Commit index is outside u16" } }
}
