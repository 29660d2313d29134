/*
 * Takes a snapshot of a file's size, modification time in milliseconds and optional filesystem
 * key, and its data-class equality compares all three.
 */
package dev.marrow.modulo.fabric.internal.cache

import java.nio.file.attribute.BasicFileAttributes

internal data class FileIdentity(
    val size: Long,
    val modifiedMillis: Long,
    val fileKey: String?,
) {
    companion object {
        fun from(attributes: BasicFileAttributes): FileIdentity =
            FileIdentity(
                size = attributes.size(),
                modifiedMillis = attributes.lastModifiedTime().toMillis(),
                fileKey = attributes.fileKey()?.toString(),
            )
    }
}
