/*
 * Wraps the transfer plan entries, validated at construction.
 */
package dev.marrow.modulo.protocol.client

data class SyncPlan(
    val transfer: List<SyncPlanEntry>,
) {
    init {
        require(transfer.size <= 3067) { "Plan is unbounded" }
        val indices = transfer.map { it.entryIndex }
        // Example: indices 0, 2, 2 give a set of size 2, so construction fails.
        require(indices.toSet().size == transfer.size) { "Duplicate plan index" }
    }
}
