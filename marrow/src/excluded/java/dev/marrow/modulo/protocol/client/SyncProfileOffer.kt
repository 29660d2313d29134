/*
 * Holds one profile's package list and the blobs it offers, and the init block rejects any
 * instance that breaks the offer limits: first the ID, then order and uniqueness, then package
 * indexes, then per-kind counts.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Digest

/**
 * A sync offer for one profile: its package inventory together with the blobs
 * it references, validated against the offer limits on construction.
 */
data class SyncProfileOffer(
    val profileId: String,
    val profileFingerprint: Digest,
    val packages: List<SyncPackageIdentity>,
    val entries: List<SyncBlobEntry>,
) {
    init {
        // Accepts 3 to 128 characters, each printable ASCII other than space (codes 0x21 to 0x7e).
        require(profileId.length in 3..128 && profileId.all { it.code in 0x21..0x7e }) { "Invalid profile ID" }
        require(packages.size <= 128) { "Package count is outside its bound" }
        // Strict order also rules out two equal package identities.
        require(packages.zipWithNext().all { (a, b) -> a < b }) { "Profile packages must be strictly sorted by package ID" }
        require(entries.size <= 3067) { "Offer has too many blobs" }
        require(entries.map { it.digest }.toSet().size == entries.size) { "Offer references a digest more than once" }
        // Blobs are ordered by kind, then by the digest's hex text.
        require(entries.zipWithNext().all { (a, b) -> a.kind < b.kind || (a.kind == b.kind && a.digest.hex() < b.digest.hex()) }) {
            "Offer blobs must be strictly sorted by kind and digest"
        }
        // A non-null packageIndex must be a position in packages; null passes this check.
        require(entries.all { it.packageIndex == null || it.packageIndex < packages.size }) {
            "Offer blob names a package index outside the package inventory"
        }
        // Nulls are dropped before the set is sized, so each client slice needs its own non-null
        // index: two slices at index 0 give a set of 1 against a count of 2.
        require(entries.filter { it.kind == SyncBlobKind.CLIENT_SLICE }.mapNotNull { it.packageIndex }.toSet().size ==
            entries.count { it.kind == SyncBlobKind.CLIENT_SLICE }) { "Offer carries more than one client slice for a package" }
        require(entries.filter { it.kind == SyncBlobKind.ASSET }.mapNotNull { it.packageIndex }.toSet().size ==
            entries.count { it.kind == SyncBlobKind.ASSET }) { "Offer carries more than one synthetic pack for a package" }
        require(entries.count { it.kind == SyncBlobKind.REGISTRY_DELTA } <= 1) { "Offer carries more than one registry delta" }
        require(entries.count { it.kind == SyncBlobKind.LIBRARY } <= 512) { "Offer carries too many standard libraries" }
    }

    val packageCount: Int get() = packages.size
}
