/*
 * Holds the outcome of preparing a patch generation: the runtime, revision and plan, plus
 * unmodifiable copies of the target classes and resolved physical sites. An atomic flag lets the
 * preparation be consumed at most once, and discarding it also blocks any later consume.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchGenerationPlan
import dev.marrow.weave.PatchOperation
import java.util.concurrent.atomic.AtomicBoolean

/** Opaque result of preparing a patch generation for activation. */
class PreparedActivation internal constructor(
  internal val runtime: PatchRuntime,
  internal val revision: Long,
  internal val plan: PatchGenerationPlan,
  targets: Set<Class<*>>,
  physicalSites: List<ResolvedPhysicalSitePlan>,
) {
  internal val targets: Set<Class<*>> = java.util.Set.copyOf(targets)

  internal val physicalSites: List<ResolvedPhysicalSitePlan> = java.util.List.copyOf(physicalSites)

  private val consumed = AtomicBoolean()

  val authority: PatchOperation.AuthorityScope get() = plan.authority

  val generationId: String get() = plan.fingerprint.value

  internal fun consume() {
    // Only the first caller, across threads, flips the flag; every later consume, or a consume
    // after discard, throws PREPARATION_CONSUMED.
    if (!consumed.compareAndSet(false, true)) {
      throw PatchRuntimeException(
        PatchRuntimeException.Code.PREPARATION_CONSUMED,
        "Prepared patch generation has already been consumed",
      )
    }
  }

  internal fun discard() {
    consumed.set(true)
  }
}
