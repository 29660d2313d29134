package dev.marrow.modulo.protocol.internal.configuration

/** Named intervals in the configuration state machine. */
enum class ConfigurationTimingPhase { TRUST, HELLO, OFFER, TRANSFER, ACTIVATION, TOTAL }
