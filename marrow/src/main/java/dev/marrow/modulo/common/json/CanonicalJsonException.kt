/*
 * Parser errors, catchable as IllegalArgumentException alongside the writer's own.
 */
package dev.marrow.modulo.common.json

class CanonicalJsonException(message: String) : IllegalArgumentException(message)
