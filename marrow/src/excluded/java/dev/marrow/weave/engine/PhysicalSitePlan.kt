package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import java.io.DataOutputStream
import java.lang.constant.ConstantDescs
import java.lang.constant.MethodTypeDesc

/**
 * Derive the canonical physical-site binding key.
 *
 * The key contains concrete physical site facts, never a semantic operation
 * owner.
 */
fun derivePhysicalSiteKey(
  targetMethod: PatchOperation.MethodTarget,
  physicalFamily: PhysicalSiteFamily,
  sourceIdentity: PhysicalSourceIdentity,
  exactRawDescriptor: MethodTypeDesc,
  sortedPhysicalSiteIndex: Int,
): PhysicalSiteKey = PhysicalSiteKey.derive(
  targetMethod = targetMethod,
  physicalFamily = physicalFamily,
  sourceIdentity = sourceIdentity,
  exactRawDescriptor = exactRawDescriptor,
  sortedPhysicalSiteIndex = sortedPhysicalSiteIndex,
)

/**
 * Append canonical capture/context arguments after the semantic indy A.
 *
 * A zero-length C is the no-context case.
 */
fun appendContext(siteType: MethodTypeDesc, contextType: MethodTypeDesc): MethodTypeDesc {
  // C must return void, because only its parameter list is used.
  require(contextType.returnType().equals(ConstantDescs.CD_void)) {
    "Context type C must be a void-returning argument tuple"
  }
  if (contextType.parameterCount() == 0) {
    return siteType
  }
  // For example, site (I)V with context (J)V gives (IJ)V; the site's return type is kept.
  return MethodTypeDesc.of(
    siteType.returnType(),
    siteType.parameterList() + contextType.parameterList(),
  )
}

internal fun DataOutputStream.writeCanonicalSource(source: SourceInstructionId) {
  writeCanonicalText(source.methodKey)
  writeInt(source.baselineOrdinal)
}

/**
 * A length prefix keeps the joined fields unambiguous, so "ab","c" and "a","bc" encode
 * differently.
 */
internal fun DataOutputStream.writeCanonicalText(value: String) {
  val bytes = value.toByteArray(Charsets.UTF_8)
  writeInt(bytes.size)
  write(bytes)
}
