/*
 * Checks a client's sync offer for one profile when it is constructed, so every built instance
 * already meets the count limits, ordering and uniqueness rules below. Blob entries point into the
 * package list by index, so the package bounds are checked before the per-kind checks that use
 * those indices.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.NamespacedId

/**
 * The sync client's offer for one profile: its fingerprint, the package
 * inventory, and the resource blobs it holds.
 *
 * ASSET and CLIENT_SLICE blobs name their package by index into [packages].
 */
data class SyncProfileOffer(
    val profileId: String,
    val profileFingerprint: Digest,
    val packages: List<SyncPackageIdentity>,
    val entries: List<SyncBlobEntry>,
    /** Strictly sorted namespaced IDs of the channels the client has received. */
    val receivedChannels: List<NamespacedId> = emptyList(),
) {
    init {
        // Accepts IDs of 3 to 128 printable ASCII characters, with space excluded.
        require(profileId.length in 3..128 &&
            profileId.all { it in '!'..'~' }) { "Invalid profile ID" }
        require(receivedChannels.size <= UShort.MAX_VALUE.toInt()) {
            "Received channel count is outside u16"
        }
        // zipWithNext compares neighbours, so empty or one-item lists pass and equal neighbours
        // fail, which also rejects duplicates.
        require(receivedChannels.zipWithNext().all { (a, b) -> a < b }) {
            "Offer received channels must be strictly sorted"
        }
        // The bound is strict, so at most 65534 packages are accepted.
        require(packages.size < UShort.MAX_VALUE.toInt()) { "Package count is outside u16" }
        require(packages.zipWithNext().all { (a, b) -> a < b }) {
            "Profile packages must be strictly sorted by package ID"
        }
        require(entries.size <= 3067) {
            "Offer has more blobs than one inventory frame can list"
        }
        require(entries.map { it.digest }.toSet().size == entries.size) {
            "Offer references a digest more than once"
        }
        // Entries are ordered by kind first, then by the digest's hex string.
        require(entries.zipWithNext().all { (a, b) ->
            a.kind < b.kind || (a.kind == b.kind && a.digest.hex() < b.digest.hex())
        }) { "Offer blobs must be strictly sorted by kind and digest" }
        // A null index means the entry names no package.
        require(entries.all { entry -> entry.packageIndex.let { it == null || it < packages.size } }) {
            "Offer blob names a package index outside the package inventory"
        }
        // mapNotNull drops null indices, so a slice with no index fails just like a repeated one;
        // two slices both at index 0 give a set size of 1 against a count of 2.
        val slicePackages = entries.filter { it.kind == SyncBlobKind.CLIENT_SLICE }
            .mapNotNull { it.packageIndex }
        require(slicePackages.toSet().size == entries.count { it.kind == SyncBlobKind.CLIENT_SLICE }) {
            "Offer carries more than one client slice for a package"
        }
        // ASSET entries follow the same rule: each needs its own non-null package index.
        val packsNamedPackage = entries.filter { it.kind == SyncBlobKind.ASSET }
            .mapNotNull { it.packageIndex }.toSet().size ==
            entries.count { it.kind == SyncBlobKind.ASSET }
        require(packsNamedPackage) {
            "Offer carries more than one synthetic pack for a package"
        }

        require(entries.count { it.kind == SyncBlobKind.REGISTRY_DELTA } <= 1) {
            "Offer carries more than one registry delta"
        }
    }

    val packageCount: Int
        get() = packages.size
}
