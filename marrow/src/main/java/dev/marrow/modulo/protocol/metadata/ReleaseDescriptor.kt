/*
 * Models a release descriptor and converts it to and from a canonical JSON document. Both
 * directions meet in read: parse decodes bytes into a map and passes it to read, while toJson
 * builds the map itself and also runs read on it before serializing, so a descriptor that could
 * not be parsed back is never emitted. read checks the allowed keys, the fixed schema string, the
 * runtime entry, the slice targets and the library list, then assembles the values through
 * DescriptorJson helpers.
 */
package dev.marrow.modulo.protocol.metadata

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.PackageId

data class ReleaseDescriptor(
    val packageId: PackageId,
    val buildId: BuildId,
    val version: String,
    val dependencies: List<ReleaseDependency>,
    val exports: List<String>,
    val libraries: List<BlobReference>,
    val slices: Map<String, BlobReference>,
    val clientAssets: BlobReference?,
) {
    /**
     * Libraries are sorted by digest here because read demands them in sorted unique order; two
     * libraries with the same digest still make read fail.
     */
    fun toJson(): String {
        val root = linkedMapOf<String, Any?>(
            "buildId" to buildId.value,
            "dependencies" to DescriptorJson.dependencyValues(dependencies),
            "exports" to exports,
            "libraries" to libraries.sortedBy { it.digest.value }.map(DescriptorJson::blobValue),
            "package" to packageId.value,
            "runtime" to DescriptorJson.runtimeValue(),
            "schema" to "dev.marrow.modulo/release/v0",
            "slices" to slices.mapValues { DescriptorJson.blobValue(it.value) },
            "version" to version,
        )
        // clientAssets is added only when present, since read passes it to DescriptorJson.keys
        // apart from the required keys.
        clientAssets?.let { root["clientAssets"] = DescriptorJson.blobValue(it) }
        // Validate the generated document with the same rules used when reading one.
        read(root)
        return DescriptorJson.canonical(root)
    }

    companion object {
        private val keys = setOf(
            "buildId",
            "dependencies",
            "exports",
            "libraries",
            "package",
            "runtime",
            "schema",
            "slices",
            "version",
        )
        /**
         * Only these slice names are accepted; any other key under slices fails read.
         */
        private val targets = setOf("client", "server", "proxy")

        fun parse(bytes: ByteArray): ReleaseDescriptor =
            read(DescriptorJson.parse(bytes, "Release descriptor"))

        private fun read(root: Map<String, Any?>): ReleaseDescriptor {
            DescriptorJson.keys(root, keys, "release", setOf("clientAssets"))
            val schema = DescriptorJson.string(root, "schema")
            // The echoed schema is cut to 64 characters to keep the error message bounded.
            if (schema != "dev.marrow.modulo/release/v0") DescriptorJson.fail("Unsupported release schema: ${schema.take(64)}")
            DescriptorJson.runtime(root["runtime"])
            val slicesValue = DescriptorJson.obj(root["slices"], "release slices")
            if (slicesValue.isEmpty()) DescriptorJson.fail("Release descriptor declares no slices")
            val targetMap = linkedMapOf<String, BlobReference>()
            slicesValue.forEach { (target, value) ->
                if (target !in targets) DescriptorJson.fail("Unknown release slice target: ${target.take(64)}")
                targetMap[target] = DescriptorJson.blob(value, "slice")
            }
            val clientAssets = root["clientAssets"]?.let { DescriptorJson.blob(it, "clientAssets") }
            // For example, slices holding only server plus a clientAssets blob is rejected.
            if (clientAssets != null && !targetMap.containsKey("client")) {
                DescriptorJson.fail("Client assets require a client slice")
            }
            val libraries = DescriptorJson.array(root["libraries"], "libraries")
                .map { DescriptorJson.blob(it, "library") }
            // The list is checked but not reordered, so input must already be ordered by digest.
            DescriptorJson.sortedUnique(libraries.map { it.digest.value }, "Release libraries")
            return ReleaseDescriptor(
                packageId = DescriptorJson.packageId(root),
                buildId = DescriptorJson.buildId(root),
                version = DescriptorJson.version(root),
                dependencies = DescriptorJson.dependencies(root),
                exports = DescriptorJson.releaseExports(root),
                libraries = libraries,
                slices = targetMap,
                clientAssets = clientAssets,
            )
        }
    }
}
