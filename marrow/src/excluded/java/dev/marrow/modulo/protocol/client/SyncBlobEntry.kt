/*
 * Holds one fetch-plan blob and checks at construction that its kind, owning package index and
 * size fit together, throwing IllegalArgumentException otherwise.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Digest

/** One fetch-plan entry (`FETCH`). */
data class SyncBlobEntry(
  val kind: SyncBlobKind,
  val packageIndex: Int?,
  val digest: Digest,
  val size: Long,
) {
  init {
    // A present index runs 0 to 65534, since 0xffff is kept out as PACKAGE_INDEX_NONE.
    require(packageIndex == null || packageIndex in 0 until PACKAGE_INDEX_NONE) {
      "Blob package index is outside u16"
    }
    // Client slices and assets must name a package, while the registry delta and libraries must
    // not.
    require(kind != SyncBlobKind.CLIENT_SLICE || packageIndex != null) {
      "A client slice must name its owning package"
    }
    require(kind != SyncBlobKind.ASSET || packageIndex != null) {
      "A synthetic-pack asset must name its owning package"
    }
    require(kind != SyncBlobKind.REGISTRY_DELTA || packageIndex == null) {
      "The registry delta is profile-owned, never a package blob"
    }
    require(kind != SyncBlobKind.LIBRARY || packageIndex == null) {
      "A standard library is profile-owned, never a package blob"
    }
    // Sizes run from 1 byte to 128 MiB, so empty blobs fail.
    require(size in 1..(64L * 1024 * 1024 * 2)) { "Blob size is outside its bound" }
    require(kind != SyncBlobKind.LIBRARY || size <= 16L * 1024 * 1024) {
      "Library blob size is outside its bound"
    }
  }

  companion object { const val PACKAGE_INDEX_NONE: Int = 0xffff }
}
