package dev.marrow.modulo.fabric.internal.platform

internal fun interface ShutdownWait {
    /**
     * BLOCKING ignores all three suppliers and never calls them.
     */
    fun pumpUntil(isDone: () -> Boolean, progress: () -> Any?, subject: () -> String?): Boolean

    companion object {
        /**
         * Reports done at once without waiting for anything.
         */
        val BLOCKING: ShutdownWait = ShutdownWait { _, _, _ -> true }
    }
}
