/*
 * Writes a runtime's progress events and lifecycle markers into a structured event log under the
 * runtime root's "diagnostics" directory. If that log cannot be opened, it logs a warning and
 * keeps working without it. Construction opens the log, subscribes to the progress bus and then
 * records "runtime.starting". Each progress event becomes a named event with size-capped fields
 * and goes through record, which drops the event when there is no log or the write fails. close
 * records "runtime.stopping" before it unsubscribes and closes the log.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.kernel.observability.EventLevel
import dev.marrow.modulo.kernel.observability.StructuredEventLog
import org.slf4j.Logger
import java.nio.file.Path

/** Mod-owned diagnostic event stream and Fabric log adapter for one runtime. */
internal class ClientRuntimeDiagnostics(
    runtimeRoot: Path,
    private val logger: Logger,
) : AutoCloseable {
    val progress = ClientProgressBus()
    /**
     * A failure while opening the log leaves this null, and every later record call then does
     * nothing.
     */
    private val events: StructuredEventLog? =
        runCatching {
            StructuredEventLog(
                directory = runtimeRoot.resolve("diagnostics"),
                component = "fabric-client",
            )
        }
            .onFailure { failure ->
                logger.warn("modulo structured diagnostics are unavailable: {}", failure.message)
            }.getOrNull()
    /**
     * Non-null exactly when the event log could not be opened, so owners can report the gap
     * without catching an exception.
     */
    val constructionFailure: String? =
        if (events == null) {
            "structured event log unavailable"
        } else {
            null
        }
    /**
     * This is declared after events, so the log is already set once the subscription is live; the
     * handle is kept so close can end the subscription. String fields are capped to bound entry
     * size: the endpoint at 256 characters, the diagnostic and package id at 2048, and
     * comma-joined lists at EVENT_FIELD_CHARS. TransferProgress events are not logged.
     */
    private val progressLog =
        progress.subscribe { event ->
            when (event) {
                is ClientProgressEvent.SessionStarted ->
                    record(
                        EventLevel.INFO,
                        "session.started",
                        mapOf("endpoint" to event.serverIdentity.take(256)),
                    )
                is ClientProgressEvent.TrustResolved ->
                    record(
                        EventLevel.INFO,
                        "trust.resolved",
                        mapOf("accepted" to event.accepted),
                    )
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
                    record(
                        EventLevel.INFO,
                        "profile.active",
                        mapOf(
                            "loaded" to event.loaded.joinToString(",").take(EVENT_FIELD_CHARS),
                            "unloaded" to event.unloaded.joinToString(",").take(EVENT_FIELD_CHARS),
                            "retained" to event.retained.joinToString(",").take(EVENT_FIELD_CHARS),
                            "packageCount" to event.packageCount,
                            "packsReloaded" to event.packsReloaded,
                            "packsIn" to event.packsIn.joinToString(",").take(EVENT_FIELD_CHARS),
                            "packsOut" to event.packsOut.joinToString(",").take(EVENT_FIELD_CHARS),
                            "durationNanos" to event.durationNanos,
                        ),
                    )
                // Matched by value rather than with is, and logged with no fields.
                ClientProgressEvent.ProfileDeactivated ->
                    record(EventLevel.INFO, "profile.deactivated")
                is ClientProgressEvent.SessionFailed ->
                    record(
                        EventLevel.ERROR,
                        "session.failed",
                        mapOf(
                            "diagnosticCode" to diagnosticCode(event.diagnostic),
                            "diagnostic" to event.diagnostic.take(2048),
                        ),
                    )
                is ClientProgressEvent.Activating ->
                    record(
                        EventLevel.DEBUG,
                        "profile.activating",
                        mapOf("profileId" to event.packageId.take(2048)),
                    )
                is ClientProgressEvent.TransferProgress -> Unit
            }
        }

    init {
        record(EventLevel.INFO, "runtime.starting")
    }

    fun record(
        level: EventLevel,
        event: String,
        fields: Map<String, Any?> = emptyMap(),
    ) {
        // Without a log, the event is discarded silently.
        val active = events ?: return
        // Write failures are caught and logged only at debug, so recording never throws into
        // callers such as the progress subscription.
        runCatching { active.record(level, event, fields) }
            .onFailure { failure ->
                logger.debug("modulo structured diagnostic event was dropped: {}", failure.message)
            }
    }

    /**
     * The leading token, cut at the first colon and then at the first space, is kept only if it
     * fits DIAGNOSTIC_CODE. For example, "E_TIMEOUT: closed" gives "E_TIMEOUT", "reset by peer"
     * gives "RESET", and "404 gone" fails the leading-letter rule and falls back to
     * "SESSION_FAILED".
     */
    private fun diagnosticCode(diagnostic: String): String =
        diagnostic
            .substringBefore(':')
            .substringBefore(' ')
            .take(64)
            .uppercase()
            .takeIf(DIAGNOSTIC_CODE::matches)
            ?: "SESSION_FAILED"

    override fun close() {
        // Recorded first, while both the subscription and the log are still open.
        record(EventLevel.INFO, "runtime.stopping")
        // Each close is wrapped on its own, so a failure here still lets the log close.
        runCatching { progressLog.close() }
        runCatching { events?.close() }
    }

    private companion object {
        /**
         * A letter followed by at most 63 letters, digits or underscores, so at most 64
         * characters, matching the take(64) before it.
         */
        val DIAGNOSTIC_CODE = Regex("[A-Z][A-Z0-9_]{0,63}")
    }
}
