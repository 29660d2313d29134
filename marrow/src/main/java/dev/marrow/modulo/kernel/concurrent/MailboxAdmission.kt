/*
 * Outcome returned to callers of each mailbox enqueue or terminate call.
 */
package dev.marrow.modulo.kernel.concurrent

internal enum class MailboxAdmission { ACCEPTED, REJECTED, OVERFLOW }
