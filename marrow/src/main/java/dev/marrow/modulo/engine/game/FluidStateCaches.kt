package dev.marrow.modulo.engine.game

import net.minecraft.world.level.material.FluidState
import java.lang.reflect.Method

/**
 * Calls Moonrise's private fluid-state cache initialiser when it is present;
 * without it, [init] does nothing.
 */
internal object FluidStateCaches {
    /**
     * Looked up once. Any reflection failure leaves null, which makes init a no-op.
     */
    private val initCaches: Method? by lazy {
        runCatching {
            FluidState::class.java.getDeclaredMethod("moonrise\$initCaches")
                .apply { isAccessible = true }
        }.getOrNull()
    }

    fun init(state: FluidState) {
        initCaches?.invoke(state)
    }
}
