package dev.marrow.modulo.protocol.internal.configuration

/** Identifies one operation in the configuration state machine. */
@JvmInline
value class OperationId(val value: Long) { init { require(value > 0) { "Operation IDs start at one" } } }
