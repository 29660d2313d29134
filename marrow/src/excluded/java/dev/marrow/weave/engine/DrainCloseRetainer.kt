/*
 * Callback that hands each drain to the runtime, which keeps it for close only while callers are
 * in flight.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.bootstrap.PatchBootstrap

private class DrainCloseRetainer(private val receiver: PatchRuntime) : Function1<PatchBootstrap.Drain, Unit> {
   override operator fun invoke(drain: PatchBootstrap.Drain) {
      this.receiver.retainDrainForClose(drain)
   }
}
