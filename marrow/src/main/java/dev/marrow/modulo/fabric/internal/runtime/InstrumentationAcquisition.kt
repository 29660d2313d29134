/*
 * Records an optional Instrumentation together with mode and diagnostic strings.
 */
package dev.marrow.modulo.fabric.internal.runtime

import java.lang.instrument.Instrumentation

/** Immutable observation of the instrumentation contract. */
internal data class InstrumentationAcquisition(
    val instrumentation: Instrumentation?,
    val mode: String,
    val diagnostic: String,
) {
    /**
     * True only when instrumentation is non-null.
     */
    val available: Boolean
        get() = instrumentation != null
}
