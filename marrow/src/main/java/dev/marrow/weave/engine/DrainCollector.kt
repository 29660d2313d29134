/*
 * Callback that appends every drain it receives to the given list, with no filtering or
 * deduplication.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.bootstrap.PatchBootstrap

private class DrainCollector(private val receiver: ArrayList<PatchBootstrap.Drain>) : Function1<PatchBootstrap.Drain, Unit> {
   override operator fun invoke(drain: PatchBootstrap.Drain) {
      this.receiver.add(drain)
   }
}
