/*
 * Lists the three end states an engine run reports in EngineResult.
 */
package dev.marrow.modulo.fabric.internal.engine

internal enum class EngineOutcome { ACTIVE, VANILLA, FAILED }
