/*
 * Pairs an operation ID with a plan index for a blob open.
 */
package dev.marrow.modulo.protocol.internal.configuration

internal data class PendingBlobOpen(val operation: OperationId, val planIndex: Int)
