/*
 * Callback that forwards each reason string to the runtime's asynchronous degradation recorder.
 */
package dev.marrow.weave.engine

private class AsynchronousDegradationRecorder(private val receiver: PatchRuntime) : Function1<String, Unit> {
   override operator fun invoke(reason: String) {
      this.receiver.recordAsynchronousDegradation(reason)
   }
}
