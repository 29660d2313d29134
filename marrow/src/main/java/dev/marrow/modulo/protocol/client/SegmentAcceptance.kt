/*
 * Three outcomes: Complete carries a logical record, while Accepted and Duplicate carry nothing.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary

sealed interface SegmentAcceptance {
    data class Complete(val logicalRecord: Binary) : SegmentAcceptance

    data object Accepted : SegmentAcceptance

    data object Duplicate : SegmentAcceptance
}
