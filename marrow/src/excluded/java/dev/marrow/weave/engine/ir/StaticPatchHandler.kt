/*
 * Describes a static patch handler by key, owner binary name, method name, declared and effective
 * descriptors, and patch operation.
 */
package dev.marrow.weave.engine.ir

import dev.marrow.weave.PatchOperation

internal data class StaticPatchHandler(
    val key: String,
    val ownerBinaryName: String,
    val methodName: String,
    val declaredDescriptor: String,
    val effectiveDescriptor: String,
    val operation: PatchOperation,
)
