/*
 * Holds a profile's declared size and counts, and construction throws LIMIT_EXCEEDED for any value
 * outside its protocol range.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

/** Limits declared for a profile, each checked against inclusive protocol bounds. */
data class ProfileDeclaredBounds(
    val logicalBytes: Int,
    val packageCount: Int,
    val dependencyEdgeCount: Int,
    val flattenedBlobCount: Int,
) {
    init {
        // Logical bytes must be at least 1, while the three counts may be zero.
        checkBound(logicalBytes, 1, 1048576, "profile logical bytes")
        checkBound(packageCount, 0, 128, "profile packages")
        checkBound(dependencyEdgeCount, 0, 1024, "profile dependency edges")
        checkBound(flattenedBlobCount, 0, 3067, "profile flattened blobs")
    }

    companion object {
        /**
         * Both bounds are inclusive, and a value below the minimum gets the same error code as one
         * above the maximum.
         */
        private fun checkBound(value: Int, minimum: Int, maximum: Int, field: String) {
            if (value !in minimum..maximum) {
                throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "$field exceeds protocol bounds")
            }
        }
    }
}
