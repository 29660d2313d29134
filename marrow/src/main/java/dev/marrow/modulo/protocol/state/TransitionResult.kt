/*
 * Pairs the machine to keep using with how advance handled the event.
 */
package dev.marrow.modulo.protocol.state

data class TransitionResult(
    val machine: ConnectionStateMachine,
    val disposition: TransitionDisposition,
)
