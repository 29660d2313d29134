/*
 * Lists the outcomes of an open attempt: success, two overflow kinds, or a flush failure carrying
 * its exception.
 */
package dev.marrow.modulo.fabric.internal.channel

private sealed interface OpenOutcome {
  data object Opened : OpenOutcome

  data object HandoffOverflow : OpenOutcome

  data object MountOverflow : OpenOutcome

  data class MountFlushFailure(val failure: RuntimeException) : OpenOutcome
}
