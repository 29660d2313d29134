package dev.marrow.modulo.common

/**
 * A unit of scheduled work that receives the cancellation signal of its
 * executing owner.
 */
fun interface TaskAction<T> {
    /**
     * As a fun interface, a lambda taking the CancellationState and returning T implements it.
     */
    fun run(cancellation: CancellationState): T
}
