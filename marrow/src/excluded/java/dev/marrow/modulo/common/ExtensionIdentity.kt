/*
 * Groups a package, build, release SHA-256 digest and target slice as one value.
 */
package dev.marrow.modulo.common

public data class ExtensionIdentity(
    val packageId: PackageId,
    val buildId: BuildId,
    val releaseSha256: Sha256,
    val target: TargetSlice
)
