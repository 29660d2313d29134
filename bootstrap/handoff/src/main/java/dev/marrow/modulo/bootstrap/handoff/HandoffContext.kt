package dev.marrow.modulo.bootstrap.handoff

import java.lang.instrument.Instrumentation
import java.nio.file.Path

/**
 * What the bootstrap hands to the runtime: the instrumentation outcome, the chosen runtime bundle, whether a
 * staged bootstrap update has stalled, and the callback that confirms the runtime's boot.
 */
class HandoffContext(
    val instrumentation: Instrumentation?,
    /** `premain`, `self-attach`, `helper-attach` or `unavailable`. */
    val acquisitionMode: String,
    val acquisitionDiagnostic: String,
    val moduloHome: Path,
    /** The runtime bundle put on the game class path. */
    val bundlePath: Path,
    val runtimeSha256: String,
    /** `cached`, `embedded` or `downloaded`. */
    val runtimeOrigin: String,
    /** Set when a staged bootstrap update has missed its swap often enough to tell the player. */
    val updateStalled: Boolean,
    /** Confirms the boot: clears this launch's attempt record and the runtime's strikes. */
    val bootConfirmed: Runnable,
    val log: (String) -> Unit,
)
