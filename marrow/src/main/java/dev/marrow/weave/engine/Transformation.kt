/*
 * Immutable record of one class transformation: owner name, two digest strings and an operation
 * count that `init` rejects when negative.
 */
package dev.marrow.weave.engine

data class Transformation(
    val ownerBinaryName: String,
    val effectiveSha256: String,
    val transformedSha256: String,
    val operationCount: Int,
) {
    init {
        require(operationCount >= 0) { "operationCount cannot be negative" }
    }
}
