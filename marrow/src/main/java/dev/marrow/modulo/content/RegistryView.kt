package dev.marrow.modulo.content

/**
 * Read-only view of an authority's registries.
 *
 * [registrySize]/[containsKey] cover the core registries addressed by
 * [ContentRegistryKind]; the native environment registries are not part of that
 * closed enum, so they are addressed by their string registry key through
 * [nativeRegistrySize]/[containsNativeKey]. The size accessors answer `null`
 * when their registry is absent from the current profile.
 */
interface RegistryView {
    /**
     * Null means the registry is absent from the current profile, which is distinct from a size of
     * zero.
     */
    fun registrySize(kind: ContentRegistryKind): Int?
    fun containsKey(kind: ContentRegistryKind, key: String): Boolean
    /**
     * Unlike the size accessors, the state-id counts never answer null.
     */
    fun blockStateIdCount(): Int
    fun fluidStateIdCount(): Int
    fun nativeRegistrySize(target: String): Int?
    fun containsNativeKey(target: String, key: String): Boolean
}
