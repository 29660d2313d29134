package dev.marrow.modulo.protocol.internal.configuration

/** Timer purpose of a deadline token. */
enum class DeadlinePurpose { HANDSHAKE_GRACE, TRUST, STEP, KEEPALIVE, CHALLENGE_RESEND }
