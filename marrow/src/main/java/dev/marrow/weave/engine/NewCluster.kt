/*
 * Holds three instruction ordinals for a new, dup and init group.
 */
package dev.marrow.weave.engine

data class NewCluster(
    val newOrdinal: Int,
    val dupOrdinal: Int,
    val initOrdinal: Int,
)
