/*
 * Registers a TaskSubmission proxy with the owner, then submits a delegate action that routes each
 * run through the proxy. After submission, a failed native completion is mirrored back onto the
 * proxy.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.RegistrationOwner
import dev.marrow.modulo.common.TaskAction
import dev.marrow.modulo.common.TaskHandle
import dev.marrow.modulo.common.TaskState

/**
 * Adapts an implementation-specific task submission and its native handle to the API task contract.
 */
internal object ScopeOwnedTasks {
    fun <T> owned(
        owner: RegistrationOwner,
        submit: (TaskAction<T>) -> TaskHandle<T>,
        action: TaskAction<T>,
    ): TaskHandle<T> {
        val proxy = TaskSubmission(action)
        val ownerHandle = owner.own(proxy)
        proxy.attachOwner(ownerHandle)
        // If the proxy is no longer PENDING once the owner handle is attached, the action is never
        // submitted.
        if (proxy.taskState != TaskState.PENDING) return proxy

        val nativeHandle = try {
            submit(TaskAction { delegateCancellation ->
                proxy.runForDelegate(delegateCancellation)
            })
        } catch (failure: Throwable) {
            proxy.reject(failure)
            throw failure
        }
        proxy.attachNative(nativeHandle)
        // Only failures are forwarded: a CANCELLED native state maps to proxy.cancel and any other
        // failure to reject, while successful completion is not handled here.
        nativeHandle.completion.whenComplete { _, failure ->
            if (failure != null) {
                if (nativeHandle.taskState == TaskState.CANCELLED) proxy.cancel() else proxy.reject(failure)
            }
        }
        return proxy
    }
}
