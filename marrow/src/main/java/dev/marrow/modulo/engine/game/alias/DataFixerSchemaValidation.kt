package dev.marrow.modulo.engine.game.alias

import net.minecraft.SharedConstants

/**
 * Turns [SharedConstants.CHECK_DATA_FIXER_SCHEMA] off for one block of work. The previous value is
 * restored afterwards rather than assumed, so nested or outer settings survive.
 */
internal object DataFixerSchemaValidation {
    /**
     * Synchronized so concurrent callers cannot interleave and restore each other's saved values
     * out of order.
     */
    @Synchronized
    fun <T> disabled(block: () -> T): T {
        val previous = SharedConstants.CHECK_DATA_FIXER_SCHEMA
        SharedConstants.CHECK_DATA_FIXER_SCHEMA = false
        try {
            return block()
        } finally {
            // Runs even when block throws, so the flag is always put back to its previous value.
            SharedConstants.CHECK_DATA_FIXER_SCHEMA = previous
        }
    }
}
