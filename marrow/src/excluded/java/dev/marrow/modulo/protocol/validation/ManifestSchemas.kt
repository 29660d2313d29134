/*
 * Fixed schema identifiers for the slice manifest, host plugin and release documents, each at v0.
 */
package dev.marrow.modulo.protocol.validation

public object ManifestSchemas {
    public const val SLICE_MANIFEST: String = "dev.marrow.modulo/slice-manifest/v0"
    public const val HOST_PLUGIN: String = "dev.marrow.modulo/host-plugin/v0"
    public const val RELEASE: String = "dev.marrow.modulo/release/v0"
}
