package dev.marrow.modulo.common

import java.util.concurrent.CompletionStage

/**
 * A task handle owns cancellation of one accepted task; closing it cancels
 * the task.
 */
interface TaskHandle<T> : Registration {
    val taskState: TaskState

    val cancellationRequested: Boolean

    val completion: CompletionStage<T>

    fun cancel(): Boolean

    /**
     * Closing cancels the task and discards whether cancel() reported success.
     */
    override fun close() {
        cancel()
    }
}
