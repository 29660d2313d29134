/*
 * Records the client runtime's lifecycle and progress as structured events, and falls back to
 * plain logging when the structured log cannot be opened. Construction opens an event log under
 * the runtime root's diagnostics directory, subscribes to the progress bus, and records a start
 * event. Closing records a stop event, then ends the subscription and closes the log. Each write
 * failure is logged at debug level and dropped.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.kernel.observability.EventLevel
import dev.marrow.modulo.kernel.observability.StructuredEventLog
import java.nio.file.Path
import org.slf4j.Logger

internal class ClientRuntimeDiagnostics(
    runtimeRoot: Path,
    private val logger: Logger,
) : AutoCloseable {
    val progress = ClientProgressBus()
    /**
     * If the event log constructor throws, this stays null and every later record call does
     * nothing.
     */
    private val events =
        runCatching { StructuredEventLog(runtimeRoot.resolve("diagnostics"), "fabric-client") }
            .onFailure { logger.warn("modulo structured diagnostics are unavailable: {}", it.message) }
            .getOrNull()
    /** A human-readable marker when [events] is absent. */
    val constructionFailure: String? = if (events == null) "structured event log unavailable" else null
    /**
     * The returned handle ends the subscription when close() runs.
     */
    private val progressLog: AutoCloseable = progress.subscribe(::logProgress)

    init {
        record(EventLevel.INFO, "runtime.starting")
    }

    fun record(
        level: EventLevel,
        event: String,
        fields: Map<String, Any?> = emptyMap(),
    ) {
        val active = events ?: return
        runCatching { active.record(level, event, fields) }
            .onFailure { logger.debug("modulo structured diagnostic event was dropped: {}", it.message) }
    }

    /**
     * Maps each progress event to an event name and level. Strings are cut with take to 256 or
     * 2048 characters to keep records bounded.
     */
    private fun logProgress(event: ClientProgressEvent) {
        when (event) {
            is ClientProgressEvent.SessionStarted ->
                record(EventLevel.INFO, "session.started", mapOf("endpoint" to event.serverIdentity.take(256)))

            is ClientProgressEvent.TrustResolved ->
                record(EventLevel.INFO, "trust.resolved", mapOf("accepted" to event.accepted))

            is ClientProgressEvent.OfferReceived ->
                record(
                    EventLevel.INFO,
                    "profile.offered",
                    mapOf(
                        "packageCount" to event.packageCount,
                        "transferBytes" to event.transferBytes,
                    ),
                )

            is ClientProgressEvent.ProfileActive ->
                record(EventLevel.INFO, "profile.active", mapOf("packageCount" to event.packageCount))

            ClientProgressEvent.ProfileDeactivated ->
                record(EventLevel.INFO, "profile.deactivated")

            is ClientProgressEvent.SessionFailed ->
                record(
                    EventLevel.ERROR,
                    "session.failed",
                    mapOf(
                        "diagnosticCode" to event.diagnostic.diagnosticCode(),
                        "diagnostic" to event.diagnostic.take(2048),
                    ),
                )

            is ClientProgressEvent.Activating ->
                record(EventLevel.DEBUG, "profile.activating", mapOf("profileId" to event.packageId.take(2048)))

            is ClientProgressEvent.TransferProgress -> {
                // Transfer progress is not recorded; only state transitions are.
            }
        }
    }

    private fun String.diagnosticCode(): String {
        // Example: "TRUST_DENIED: key changed" gives "TRUST_DENIED", which matches; "403
        // forbidden" gives "403", which fails because the code must start with a letter, so the
        // result is "SESSION_FAILED".
        val candidate = substringBefore(':').substringBefore(' ').take(64).uppercase()
        return if (DIAGNOSTIC_CODE.matches(candidate)) candidate else "SESSION_FAILED"
    }

    override fun close() {
        // The stop event goes first because the log is closed just after. Each close is wrapped
        // separately, so a failure in one still lets the other run.
        record(EventLevel.INFO, "runtime.stopping")
        runCatching { progressLog.close() }
        runCatching { events?.close() }
    }

    private companion object {
        /**
         * Starts with an uppercase letter and allows at most 64 characters, which matches the
         * take(64) cap.
         */
        val DIAGNOSTIC_CODE = Regex("[A-Z][A-Z0-9_]{0,63}")
    }
}
