/*
 * Builds small jars holding one class entry and a slice.json, runs SliceArchiveValidator.validate
 * on them, and parses the same manifest text with SliceManifest.parse to check the fields it
 * yields. manifest varies only the hooks array: a jar whose hook is prepare is accepted, and one
 * whose hook is activate is refused with InvalidSliceException.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.protocol.metadata.SliceConstruction
import dev.marrow.modulo.protocol.metadata.SliceManifest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A synced client slice passes SliceArchiveValidator, whose last step parses its slice.json. */
class SliceArchiveValidatorTest {
    @TempDir
    lateinit var directory: Path

    /**
     * hooks is spliced raw into the JSON array, so callers pass quoted names such as
     * "\"prepare\"".
     */
    private fun manifest(hooks: String) =
        """{"buildId":"b1","dependencies":[{"buildId":"c7","package":"demo:core","version":"2.0.0"}],""" +
            """"exports":["demo/claims/api"],"libraries":[],"package":"demo:claims",""" +
            """"schema":"dev.marrow.modulo/slice-manifest/v2",""" +
            """"slice":{"construction":"object","hooks":[$hooks],"owner":"demo/claims/ClaimsSlice"},"version":"1.0.0"}"""

    /**
     * Each jar gets its own name in the temp directory, so the good and bad archives exist side by
     * side.
     */
    private fun slice(name: String, manifest: String): Path = directory.resolve(name).also { path ->
        ZipOutputStream(Files.newOutputStream(path)).use { zip ->
            zip.putNextEntry(ZipEntry("demo/claims/ClaimsSlice.class"))
            zip.write(byteArrayOf(0xCA.toByte(), 0xFE.toByte(), 0xBA.toByte(), 0xBE.toByte()))
            zip.putNextEntry(ZipEntry("META-INF/modulo/slice.json"))
            zip.write(manifest.encodeToByteArray())
        }
    }

    @Test
    fun aSliceWithAValidManifestIsAcceptedAndOneWithAnIllegalHookRefused() {
        val text = manifest("\"prepare\"")
        // Acceptance means only that validate returns without throwing.
        SliceArchiveValidator().validate(slice("good.jar", text))
        // The parsed manifest must report the package, object construction, the single demo:core
        // dependency and the one export written into the text.
        val parsed = SliceManifest.parse(text.encodeToByteArray(), "client")
        assertEquals(PackageId("demo:claims"), parsed.packageId)
        assertEquals(SliceConstruction.OBJECT, parsed.slice.construction)
        assertEquals(PackageId("demo:core"), parsed.dependencies.single().packageId)
        assertEquals(listOf("demo/claims/api"), parsed.exports)

        // The manifest is identical apart from the hook "activate", and that alone makes
        // validation fail.
        assertThrows(InvalidSliceException::class.java) {
            SliceArchiveValidator().validate(slice("bad.jar", manifest("\"activate\"")))
        }
    }
}
