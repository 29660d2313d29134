package dev.marrow.modulo.protocol.metadata

/**
 * A build-time descriptor (slice manifest, host plugin metadata, release descriptor) that breaks a
 * reading rule. Written for the callers that throw and catch it; the message names the rule.
 */
class InvalidDescriptorException(message: String) : IllegalArgumentException(message)
