package dev.marrow.modulo.protocol.metadata

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.protocol.validation.ManifestSchemas

/**
 * `META-INF/modulo/slice.json` of a slice archive: the package and build it belongs to, the slice
 * class, the exact builds of the packages it depends on, the standard libraries (SHA-256 hex) it
 * links, the package paths it exports to its dependents, and the optional generated AOT entry.
 */
data class SliceManifest(
    val packageId: PackageId,
    val buildId: BuildId,
    val version: String,
    val slice: SliceSymbol,
    val dependencies: List<ReleaseDependency>,
    val libraries: List<String>,
    val exports: List<String>,
    val aotEntry: String?,
) {
    companion object {
        private val KEYS = setOf("buildId", "dependencies", "exports", "libraries", "package", "schema", "slice", "version")
        private val OPTIONAL = setOf("aotEntry")

        /** [context] is the slice target ("client", "server" or "proxy"); it fixes the legal hooks. */
        fun parse(bytes: ByteArray, context: String): SliceManifest = with(DescriptorJson) {
            val root = parse(bytes, "Slice manifest")
            keys(root, KEYS, "slice manifest", OPTIONAL)
            root.text("schema", ManifestSchemas.SLICE_MANIFEST)
            val libraries = array(root["libraries"], "libraries").map { value ->
                (value as? String)?.takeIf { SHA256_HEX.matches(it) } ?: fail("Invalid library digest")
            }
            sortedUnique(libraries, "Slice libraries")
            val aotEntry = root["aotEntry"]?.let { value ->
                (value as? String)?.also { requireOwner(it.replace('.', '/')) } ?: fail("aotEntry must be a string")
            }
            SliceManifest(
                packageId = root.packageId(),
                buildId = root.buildId(),
                version = root.version(),
                slice = symbol(root["slice"], legalHooks(context)),
                dependencies = dependencies(root),
                libraries = libraries,
                exports = releaseExports(root),
                aotEntry = aotEntry,
            )
        }

        private val SHA256_HEX = Regex("[0-9a-f]{64}")
    }
}
