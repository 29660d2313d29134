/*
 * Merges a cleanup failure into a primary one by suppression so that neither is lost. For close
 * failures, a VirtualMachineError takes the primary place over an ordinary failure.
 */
package dev.marrow.modulo.fabric.internal.cache

internal fun combineFailures(primary: Throwable?, cleanup: Throwable): Throwable {
    if (primary == null) {
        return cleanup
    }
    if (cleanup !== primary) {
        // Any error from addSuppressed is ignored, so the primary is still returned.
        try {
            primary.addSuppressed(cleanup)
        } catch (_: Throwable) {
        }
    }
    return primary
}

internal fun combineCloseFailures(primary: Throwable?, next: Throwable): Throwable =
    if (next is VirtualMachineError && primary != null && primary !is VirtualMachineError) {
        combineFailures(next, primary)
    } else {
        combineFailures(primary, next)
    }
