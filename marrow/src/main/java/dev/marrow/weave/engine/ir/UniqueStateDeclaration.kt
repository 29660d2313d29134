/*
 * Names a unique state by its local id, owner binary name and field name.
 */
package dev.marrow.weave.engine.ir

internal data class UniqueStateDeclaration(
    val localId: String,
    val ownerBinaryName: String,
    val fieldName: String,
)
