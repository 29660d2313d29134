/*
 * Says whether advance changed the machine or recognised a replay.
 */
package dev.marrow.modulo.protocol.state

enum class TransitionDisposition { APPLIED, DUPLICATE }
