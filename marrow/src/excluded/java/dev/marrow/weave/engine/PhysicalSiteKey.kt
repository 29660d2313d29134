/*
 * Derives a stable identity for one planned byte-patch site by checking that the inputs agree,
 * writing them in a fixed order into a byte stream, and passing those bytes to Digest.of. The
 * resulting bindingId is the only field that equality, hashing, ordering and toString use. The
 * other fields keep the inputs for callers to read back.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.Digest
import dev.marrow.weave.PatchOperation
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.lang.constant.MethodTypeDesc
import kotlin.jvm.JvmStatic

/**
 * Stable binding identity for a planned physical byte-patch site.
 *
 * The key never depends on the semantic operation owner.
 */
class PhysicalSiteKey private constructor(
  val targetMethodKey: String,
  val physicalFamily: PhysicalSiteFamily,
  val sourceIdentity: PhysicalSourceIdentity,
  val exactRawDescriptor: MethodTypeDesc,
  val sortedPhysicalSiteIndex: Int,
  val bindingId: String,
) : Comparable<PhysicalSiteKey> {

  /**
   * Keys sort by the text of the digest, so the order does not follow the method, the family or
   * the site index.
   */
  override fun compareTo(other: PhysicalSiteKey): Int = bindingId.compareTo(other.bindingId)

  /**
   * Two keys derived from identical inputs get the same bindingId and so compare equal, even if
   * they are separate instances.
   */
  override fun equals(other: Any?): Boolean =
    this === other || other is PhysicalSiteKey && bindingId == other.bindingId

  override fun hashCode(): Int = bindingId.hashCode()

  override fun toString(): String = bindingId

  companion object {
    /**
     * This tag is written first into every serialized input, so changing it changes every
     * bindingId.
     */
    private const val DERIVATION_DOMAIN = "dev.marrow.modulo/physical-site/v1"

    @JvmStatic
    fun derive(
      targetMethod: PatchOperation.MethodTarget,
      physicalFamily: PhysicalSiteFamily,
      sourceIdentity: PhysicalSourceIdentity,
      exactRawDescriptor: MethodTypeDesc,
      sortedPhysicalSiteIndex: Int,
    ): PhysicalSiteKey {
      val targetMethodKey = targetMethod.key()
      // The source identity must come from the same method as the target; otherwise the key would
      // mix facts from two methods.
      require(sourceIdentity.methodKey == targetMethodKey) {
        "Physical source identity belongs to ${sourceIdentity.methodKey}, not $targetMethodKey"
      }
      require(sortedPhysicalSiteIndex >= 0) {
        "Sorted physical site index must be non-negative"
      }
      // Both sides must be true or both false: NEW_CLUSTER with an Instruction identity fails, and
      // so does a NewCluster identity with any other family.
      require(
        (physicalFamily == PhysicalSiteFamily.NEW_CLUSTER) ==
          (sourceIdentity is PhysicalSourceIdentity.NewCluster)
      ) {
        "NEW_CLUSTER keys require canonical NEW-cluster identity and no other family may use it"
      }

      val bytes = ByteArrayOutputStream()
      // Each text field is written as its UTF-8 length and then its bytes, so "ab","c" and
      // "a","bc" serialize differently.
      DataOutputStream(bytes).use { output ->
        output.writeCanonicalText(DERIVATION_DOMAIN)
        output.writeCanonicalText(targetMethodKey)
        output.writeCanonicalText(physicalFamily.name)
        when (sourceIdentity) {
          is PhysicalSourceIdentity.Instruction -> {
            // The tag byte keeps an Instruction's bytes from matching a cluster's bytes that start
            // with the same source site.
            output.writeByte(0)
            output.writeCanonicalSource(sourceIdentity.sourceSite)
          }
          is PhysicalSourceIdentity.NewCluster -> {
            output.writeByte(1)
            output.writeCanonicalSource(sourceIdentity.cluster.allocation)
            output.writeCanonicalSource(sourceIdentity.cluster.initialization)
          }
        }
        output.writeCanonicalText(exactRawDescriptor.descriptorString())
        output.writeInt(sortedPhysicalSiteIndex)
      }
      val bindingId = "physical-site/v1/${Digest.of(bytes.toByteArray()).value}"
      return PhysicalSiteKey(
        targetMethodKey = targetMethodKey,
        physicalFamily = physicalFamily,
        sourceIdentity = sourceIdentity,
        exactRawDescriptor = exactRawDescriptor,
        sortedPhysicalSiteIndex = sortedPhysicalSiteIndex,
        bindingId = bindingId,
      )
    }
  }
}
