/*
 * Functional interface mapping an owner binary name to an archive digest resolution.
 */
package dev.marrow.modulo.fabric.internal.activation

internal fun interface InstalledArchiveDigests {
    fun resolve(ownerBinaryName: String): ModArchiveDigestResolver.Resolution
}
