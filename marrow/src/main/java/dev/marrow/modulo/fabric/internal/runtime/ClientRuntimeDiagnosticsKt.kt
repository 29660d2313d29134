/*
 * Holds the shared character cap for comma-joined list fields in diagnostic events.
 */
@file:JvmName("ClientRuntimeDiagnosticsKt")

package dev.marrow.modulo.fabric.internal.runtime

internal const val EVENT_FIELD_CHARS = 1024
