package dev.marrow.modulo.fabric.internal.activation

import java.io.IOException

/**
 * Checked IOException subtype carrying only a message, for invalid slice manifests.
 */
internal class InvalidSliceManifestException(message: String) : IOException(message)
