/*
 * Result of publishing an object: its path, whether it was newly published, and its verified
 * identity.
 */
package dev.marrow.modulo.fabric.internal.cache

import java.nio.file.Path

internal data class CachePublication(
    val path: Path,
    val disposition: CachePublicationDisposition,
    val verifiedIdentity: FileIdentity,
)
