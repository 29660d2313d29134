/*
 * Pairs an operation ID with one blob chunk.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.client.BlobChunk

internal data class PendingChunk(val operation: OperationId, val chunk: BlobChunk)
