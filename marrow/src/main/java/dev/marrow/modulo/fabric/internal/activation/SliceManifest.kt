/*
 * Reads the client slice manifest from META-INF/modulo/slice.json. The path overload requires a
 * regular file, without following links, then opens it as a zip and hands it to the archive
 * overload. Zip and descriptor errors both surface as InvalidSliceManifestException, and a missing
 * entry does too.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.protocol.metadata.InvalidDescriptorException
import dev.marrow.modulo.protocol.metadata.SliceManifest
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.zip.ZipException
import java.util.zip.ZipFile

internal fun readSliceManifest(sliceArchive: Path): SliceManifest {
    require(Files.isRegularFile(sliceArchive, LinkOption.NOFOLLOW_LINKS)) {
        "Client slice is not a regular file: $sliceArchive"
    }
    return try {
        // use closes the zip file whether parsing returns or throws.
        ZipFile(sliceArchive.toFile()).use(::readSliceManifest)
    } catch (failure: ZipException) {
        throw InvalidSliceManifestException("Malformed client slice archive: ${failure.message}")
    }
}

internal fun readSliceManifest(archive: ZipFile): SliceManifest {
    val entry =
        archive.getEntry("META-INF/modulo/slice.json")
            ?: throw InvalidSliceManifestException("Client slice lacks META-INF/modulo/slice.json")
    val bytes = archive.getInputStream(entry).use { it.readAllBytes() }
    return try {
        SliceManifest.parse(bytes, context = "client")
    } catch (failure: InvalidDescriptorException) {
        throw InvalidSliceManifestException(failure.message ?: "Invalid slice manifest")
    }
}
