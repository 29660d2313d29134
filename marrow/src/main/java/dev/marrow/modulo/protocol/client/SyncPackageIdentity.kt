/*
 * Identifies a synced package; ordering uses the package id alone.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.PackageId

data class SyncPackageIdentity(
    val packageId: PackageId,
    val buildId: BuildId,
    val artifactBasename: String,
) : Comparable<SyncPackageIdentity> {
    init {
        require(artifactBasename.matches(ARTIFACT_BASENAME)) { "Invalid host artifact basename" }
    }

    /**
     * Build id and basename are ignored, so unequal identities may compare as 0.
     */
    override fun compareTo(other: SyncPackageIdentity): Int = packageId.compareTo(other.packageId)

    companion object {
        const val ARTIFACT_BASENAME_MAX_BYTES = 255
        // Allows up to 251 ASCII characters plus ".jar", so a full name is at most 255 bytes.
        private val ARTIFACT_BASENAME = Regex("[A-Za-z0-9._-]{1,${ARTIFACT_BASENAME_MAX_BYTES - 4}}\\.jar")
    }
}
