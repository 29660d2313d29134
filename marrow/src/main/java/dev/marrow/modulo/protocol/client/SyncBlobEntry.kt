package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Digest

/** One offered blob: its kind, its package or none, and its content identity and size. */
data class SyncBlobEntry(val kind: SyncBlobKind, val packageIndex: Int?, val digest: Digest, val size: Long) {
    init {
        // 0xFFFF is excluded because it is the reserved no-package value, so a real index runs 0
        // to 65534.
        require(packageIndex == null || packageIndex in 0 until PACKAGE_INDEX_NONE) { "Blob package index is outside u16" }
        // Slices and assets belong to a package, so each must carry an index.
        require(kind != SyncBlobKind.CLIENT_SLICE || packageIndex != null) { "A client slice must name its owning package" }
        require(kind != SyncBlobKind.ASSET || packageIndex != null) { "A synthetic-pack asset must name its owning package" }
        require(kind != SyncBlobKind.REGISTRY_DELTA || packageIndex == null) { "The registry delta is profile-owned, never a package blob" }
        // The standard library is profile-owned like the registry delta, never a package blob.
        require(kind != SyncBlobKind.LIBRARY || packageIndex == null) { "A standard library is profile-owned, never a package blob" }
        // A zero-size blob is rejected.
        require(size >= 1) { "A blob cannot be empty" }
    }

    companion object {
        /** The u16 value reserved for "belongs to no package"; never a valid package index. */
        const val PACKAGE_INDEX_NONE = 0xFFFF
    }
}
