/*
 * Groups a patch operation with its owning package, authority scope and exact raw descriptor,
 * compared structurally as a data class.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import dev.marrow.weave.PlanOwner
import java.lang.constant.MethodTypeDesc

internal data class ReplacementNode(
  val packageId: PlanOwner,
  val authority: PatchOperation.AuthorityScope,
  val operation: PatchOperation,
  val exactRawDescriptor: MethodTypeDesc,
)
