/*
 * Adds up time per phase as observe is called with each connection state, charging the elapsed
 * time to the previous phase whenever the mapped phase changes. A non-null terminal closes the
 * open interval, sets TOTAL from construction, and sends one copied sample to the sink; later
 * calls do nothing.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.state.ConnectionState

/** Records active-state intervals from a monotonic clock. */
class ConfigurationTimingTracker(
    private val clock: () -> Long,
    private val sink: ConfigurationTimingSink = ConfigurationTimingSink.NOOP,
) {
    private val values = LongArray(ConfigurationTimingPhase.entries.size)
    private var started = clock()
    private var phase: ConfigurationTimingPhase? = null
    private var changed = started
    private var emitted = false

    fun observe(state: ConnectionState, terminal: ConfigurationTerminal?) {
        if (emitted) return
        val now = clock()
        val next = state.toTimingPhase()
        if (next != phase) {
            // States that map to null charge no phase; for example TRUST observed at 10 and then
            // HELLO at 25 adds 15 to TRUST.
            phase?.let { values[it.ordinal] += (now - changed).coerceAtLeast(0) }
            phase = next
            changed = now
        }
        if (terminal != null) {
            phase?.let { values[it.ordinal] += (now - changed).coerceAtLeast(0) }
            // A negative clock difference counts as zero.
            values[ConfigurationTimingPhase.TOTAL.ordinal] = (now - started).coerceAtLeast(0)
            emitted = true
            sink.record(ConfigurationTimingSample(values.copyOf()))
        }
    }

    private fun ConnectionState.toTimingPhase(): ConfigurationTimingPhase? = when (this) {
        ConnectionState.TRUST -> ConfigurationTimingPhase.TRUST
        ConnectionState.HELLO -> ConfigurationTimingPhase.HELLO
        ConnectionState.OFFER -> ConfigurationTimingPhase.OFFER
        ConnectionState.SYNC -> ConfigurationTimingPhase.TRANSFER
        ConnectionState.ACTIVATE -> ConfigurationTimingPhase.ACTIVATION
        else -> null
    }
}
