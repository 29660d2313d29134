/*
 * Describes a host plugin for the "server" or "proxy" platform and converts it to and from JSON.
 * Both directions go through the private read validator, so toJson and parse enforce the same
 * rules. parse first decodes the bytes into a map with DescriptorJson, and read then rebuilds the
 * manifest field by field.
 */
package dev.marrow.modulo.protocol.metadata

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.protocol.validation.ArchivePaths

data class HostPluginManifest(
    val artifactBasename: String,
    val packageId: PackageId,
    val buildId: BuildId,
    val version: String,
    val platform: String,
    val platformPluginId: String,
    val mainClass: String,
    val hasClientSlice: Boolean,
    val slice: SliceSymbol?
) {
    fun toJson(): String {
        val root = mapOf(
            "artifactBasename" to artifactBasename,
            "buildId" to buildId.value,
            "client" to takeIf { hasClientSlice }?.let { mapOf("path" to "META-INF/modulo/client.jar") },
            "mainClass" to mainClass,
            "package" to packageId.value,
            "platform" to platform,
            "platformPluginId" to platformPluginId,
            "schema" to "dev.marrow.modulo/host-plugin/v1",
            "slice" to slice?.let(DescriptorJson::symbolValue),
            "version" to version
        )
        // Run the document through the parser so only valid metadata is ever written.
        read(root)
        return DescriptorJson.canonical(root)
    }

    companion object {
        /**
         * These are the only top-level names that read passes to DescriptorJson.keys.
         */
        private val KEYS = setOf(
            "artifactBasename", "buildId", "client", "mainClass", "package",
            "platform", "platformPluginId", "schema", "slice", "version"
        )
        /**
         * A server ID is a letter followed by up to 127 letters, digits, spaces, underscores, dots
         * or hyphens, so "My Plugin" matches.
         */
        private val PAPER_ID = Regex("[A-Za-z][A-Za-z0-9 _.-]{0,127}")
        /**
         * A proxy ID is lowercase only and at most 64 characters long, so "My Plugin" fails here.
         */
        private val VELOCITY_ID = Regex("[a-z][a-z0-9_-]{0,63}")

        fun resource(platform: String): String = ArchivePaths.hostManifest(platform)
        fun parse(bytes: ByteArray): HostPluginManifest = read(DescriptorJson.parse(bytes, "Host plugin metadata"))
        /**
         * A "proxy" document read with expectedPlatform "server" parses cleanly and is then
         * rejected by the platform comparison.
         */
        fun parse(bytes: ByteArray, expectedPlatform: String): HostPluginManifest {
            if (expectedPlatform != "server" && expectedPlatform != "proxy") throw InvalidDescriptorException("Unsupported host platform: $expectedPlatform")
            return parse(bytes).also { if (it.platform != expectedPlatform) throw InvalidDescriptorException("platform must be $expectedPlatform") }
        }

        private fun read(root: Map<String, Any?>): HostPluginManifest = with(DescriptorJson) {
            root.keys(KEYS, "host metadata")
            root.text("schema", "dev.marrow.modulo/host-plugin/v1")
            val platform = root.string("platform")
            // The platform is checked early because the plugin ID pattern and the legal slice
            // hooks both depend on it.
            if (platform != "server" && platform != "proxy") fail("Unsupported host platform: $platform")
            val artifactName = root.string("artifactBasename")
            // For example, "a.jar" passes, while "lib/a.jar" and "a..b.jar" fail.
            if (!(artifactName.endsWith(".jar") && '/' !in artifactName && '\\' !in artifactName && artifactName.none(Char::isISOControl) && ".." !in artifactName)) fail("Invalid host artifact basename")
            val packageId = root.packageId()
            // The namespace is the text before the first ':', so "modulo:core" is rejected.
            if (packageId.value.substringBefore(':') == "modulo") fail("The modulo namespace is reserved for the runtime")
            val pluginId = root.string("platformPluginId")
            if (!(if (platform == "server") PAPER_ID else VELOCITY_ID).matches(pluginId)) fail("Invalid $platform plugin ID")
            val mainClass = root.string("mainClass").also(DescriptorJson::requireOwner)
            val hasClient = root["client"]?.also { value ->
                val client = value.obj("client")
                client.keys(setOf("path"), "client")
                client.text("path", "META-INF/modulo/client.jar")
            } != null
            val buildId = root.buildId()
            val version = root.version()
            // The slice is checked against the hooks allowed for the platform validated above.
            val slice = root["slice"]?.let { DescriptorJson.symbol(it, DescriptorJson.legalHooks(platform)) }
            HostPluginManifest(artifactName, packageId, buildId, version, platform, pluginId, mainClass, hasClient, slice)
        }
    }
}
