package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

enum class SyncBlobKind {
  RELEASE,
  CLIENT_SLICE,
  ASSET,
  /** The profile-owned registry delta. */
  REGISTRY_DELTA,
  /**
   * A standard library image: `packageIndex == null` (profile-owned) rather than a
   * package's own blob. Its size is bounded by 16 MiB, tighter than other blobs.
   */
  LIBRARY;

  companion object {
    /**
     * Kinds are sent by ordinal: RELEASE=0 … LIBRARY=4. Add new kinds only at the end, because
     * reordering changes the wire meaning.
     */
    fun fromWire(value: Int): SyncBlobKind = entries.getOrNull(value)
      ?: throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unknown blob kind $value")
  }
}
