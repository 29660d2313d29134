package dev.marrow.modulo.common.content

/**
 * Creates a fresh native-content registry.
 */
fun interface NativeRegistryFactory {
    /**
     * Each call is expected to return a new registry, never a shared one.
     */
    fun create(): Any
}
