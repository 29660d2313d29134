/*
 * Checks the archive and delta validators against blobs the test builds in memory or writes to a
 * temporary directory. Pack archives are validated from a stream, while library jars are validated
 * from a path and return their packages. A registry delta is encoded and then decoded back.
 * Corrupted or extended copies of those same bytes must then be refused.
 */
package dev.marrow.modulo.content

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.engine.delta.RegistryDelta
import dev.marrow.modulo.engine.delta.RegistryDeltaCodec
import dev.marrow.modulo.engine.delta.RegistryDeltaEntry
import dev.marrow.modulo.engine.delta.RegistryDeltaSection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The checks a synced ASSET, LIBRARY and REGISTRY_DELTA blob passes before the cache keeps it. */
class ArchiveAndDeltaValidationTest {
    @TempDir
    lateinit var directory: Path

    /**
     * Entries are written in the given order. The bytes are read only after use has closed the
     * ZipOutputStream, which finishes the archive, so the returned array is a complete zip.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                entries.forEach { (name, data) ->
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(data)
                    zip.closeEntry()
                }
            }
        }.toByteArray()

    /**
     * These eight bytes serve as the content of every class entry below, and as the content of the
     * icon that gets a pack refused.
     */
    private val classBytes = byteArrayOf(0xCA.toByte(), 0xFE.toByte(), 0xBA.toByte(), 0xBE.toByte(), 0, 0, 0, 65)

    @Test
    fun aPackIsAcceptedAndRefusedForCodeInside() {
        // A pack holding only pack.mcmeta and a JSON asset must pass without throwing.
        PackArchiveValidator.validate(
            ByteArrayInputStream(zip("pack.mcmeta" to "{}".encodeToByteArray(), "assets/demo/lang/en_us.json" to "{}".encodeToByteArray())),
        )
        // The entry path is an ordinary asset path, so this expected refusal rests on the bytes
        // stored under it.
        assertThrows(PackArchiveException::class.java) {
            PackArchiveValidator.validate(ByteArrayInputStream(zip("pack.mcmeta" to "{}".encodeToByteArray(), "assets/demo/icon.png" to classBytes)))
        }
    }

    @Test
    fun aLibraryIsAcceptedWithItsPackagesAndRefusedForAHostClass() {
        val library = directory.resolve("library.jar")
        Files.write(library, zip("demo/lib/Util.class" to classBytes, "demo/lib/inner/Helper.class" to classBytes))
        // The result is a set of slash-separated package directories taken from the class entries,
        // and a nested directory counts as a package of its own.
        assertEquals(setOf("demo/lib", "demo/lib/inner"), LibraryArchiveValidator.validate(library))

        val shadowing = directory.resolve("shadowing.jar")
        // A single class under net/minecraft must fail the whole jar, even though the other entry
        // is the same one that passed above.
        Files.write(shadowing, zip("demo/lib/Util.class" to classBytes, "net/minecraft/client/Minecraft.class" to classBytes))
        assertThrows(LibraryArchiveException::class.java) { LibraryArchiveValidator.validate(shadowing) }
    }

    @Test
    fun aRegistryDeltaRoundTripsAndIsRefusedWhenItsIdsMissTheWatermark() {
        val gem = ContentKey("demo:gem")
        // The gem's raw id, 1400, equals the item watermark, so the one entry begins exactly at
        // the band's start.
        val delta = RegistryDelta(
            ledgerGeneration = 3,
            registryWatermarks = mapOf("minecraft:item" to 1400),
            stateWatermarks = emptyMap(),
            sections = listOf(
                RegistryDeltaSection(
                    "minecraft:item", "demo:item", false,
                    listOf(RegistryDeltaEntry(gem, 1400, false, DurableSpec.Item(ItemSpec(gem, maxStackSize = 16)))),
                ),
            ),
        )
        val bytes = RegistryDeltaCodec.encode(delta)
        val decoded = RegistryDeltaCodec.decode(bytes)
        // Only the watermarks and sections are compared after the round trip.
        assertEquals(delta.registryWatermarks, decoded.registryWatermarks)
        assertEquals(delta.sections, decoded.sections)

        // The same bytes with the watermark one lower: the item's raw id no longer starts the band.
        val watermarkAt = bytes.indexOfSequence("minecraft:item".encodeToByteArray()) + "minecraft:item".length
        // The name is found by scanning, and the byte three past its end is lowered by one in a
        // copy, so the original bytes stay valid for the next check.
        val shifted = bytes.copyOf().also { it[watermarkAt + 3] = (it[watermarkAt + 3] - 1).toByte() }
        val refusal = assertThrows(IllegalArgumentException::class.java) { RegistryDeltaCodec.decode(shifted) }
        assertTrue("start at watermark 1399" in refusal.message.orEmpty(), refusal.message)
        // A single trailing zero byte after a valid encoding must also be refused.
        assertThrows(IllegalArgumentException::class.java) { RegistryDeltaCodec.decode(bytes + 0) }
    }

    /**
     * Start offsets from 0 to size minus the sequence length are tried in order, and the first
     * full match wins. If there is no match, or the sequence is longer than the array, first
     * throws NoSuchElementException.
     */
    private fun ByteArray.indexOfSequence(sequence: ByteArray): Int =
        (0..size - sequence.size).first { start -> sequence.indices.all { this[start + it] == sequence[it] } }
}
