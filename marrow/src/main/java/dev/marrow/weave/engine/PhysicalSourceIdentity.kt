package dev.marrow.weave.engine

/**
 * Stable origin from which a physical byte-patch site is planned.
 *
 * NEW clusters have no simple instruction source: their physical key spans the
 * allocation and constructor initialization together. Every other family is
 * anchored by one source instruction.
 */
sealed interface PhysicalSourceIdentity {
  /**
   * PhysicalSiteKey.derive requires this to equal the target method's key.
   */
  val methodKey: String
  val primarySourceSite: SourceInstructionId

  data class Instruction(val sourceSite: SourceInstructionId) : PhysicalSourceIdentity {
    override val methodKey: String get() = sourceSite.methodKey
    override val primarySourceSite: SourceInstructionId get() = sourceSite
  }

  data class NewCluster(val cluster: CanonicalNewClusterIdentity) : PhysicalSourceIdentity {
    /**
     * Both the method key and the primary site come from the allocation; the initialization is not
     * consulted.
     */
    override val methodKey: String get() = cluster.allocation.methodKey
    override val primarySourceSite: SourceInstructionId get() = cluster.allocation
  }
}
