/*
 * Error type that the canonical JSON parser throws for rejected input.
 */
package dev.marrow.weave.json

class CanonicalJsonException(message: String) : IllegalArgumentException(message)
