/*
 * Subclasses CancellationException, passing its message through, so handlers for that type also
 * catch it.
 */
package dev.marrow.modulo.common

import java.util.concurrent.CancellationException

class TaskCancelledException(message: String) : CancellationException(message)
