package dev.marrow.modulo.protocol.validation

/**
 * The versioned `schema` strings of Modulo's build-time artifacts.
 */
object ManifestSchemas {
    /**
     * Each artifact's schema string carries its own version suffix, independent of the other two.
     */
    const val SLICE_MANIFEST = "dev.marrow.modulo/slice-manifest/v2"

    /** The host plugin schema. */
    const val HOST_PLUGIN = "dev.marrow.modulo/host-plugin/v1"

    /** The release manifest's schema. */
    const val RELEASE = "dev.marrow.modulo/release/v0"
}
