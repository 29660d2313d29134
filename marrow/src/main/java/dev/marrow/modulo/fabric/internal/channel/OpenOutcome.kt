/*
 * The result of opening: success, or a mount flush failure holding its exception.
 */
package dev.marrow.modulo.fabric.internal.channel

internal sealed interface OpenOutcome {
    data object Opened : OpenOutcome
    data class MountFlushFailure(val failure: RuntimeException) : OpenOutcome
}
