package dev.marrow.modulo.common

/**
 * Identity of an extension by package, build and target.
 */
data class ExtensionIdentity(
    val packageId: PackageId,
    val buildId: BuildId,
    val target: TargetSlice
)
