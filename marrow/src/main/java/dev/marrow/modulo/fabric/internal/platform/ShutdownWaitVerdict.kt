/*
 * The three outcomes of one poll: keep waiting, report idle time in milliseconds, or give up with
 * a reason.
 */
package dev.marrow.modulo.fabric.internal.platform

/**
 * [ShutdownWaitBound.observe]'s answer for one poll.
 */
internal sealed interface ShutdownWaitVerdict {
    data object Wait : ShutdownWaitVerdict
    data class Report(val idleMillis: Long) : ShutdownWaitVerdict
    data class Abandon(val reason: String) : ShutdownWaitVerdict
}
