package dev.marrow.modulo.engine.game.alias

import java.lang.reflect.Field
import sun.misc.Unsafe

/**
 * Reads and replaces a static field through `sun.misc.Unsafe` rather than reflection. Reflection still locates the
 * field; only the get and the set go around it.
 */
object UnsafeStatics {
    /**
     * Fetched once, on first use, from the private singleton field.
     */
    private val unsafe: Unsafe by lazy {
        val field = Unsafe::class.java.getDeclaredField("theUnsafe")
        field.isAccessible = true
        field.get(null) as Unsafe
    }

    /**
     * The field must be static, since only static base and offset are used.
     */
    fun read(field: Field): Any? = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field))

    /**
     * Fails with IllegalStateException when the read-back value is not the same instance.
     */
    fun replace(field: Field, value: Any) {
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
        // Read back to confirm the write took effect.
        check(read(field) === value) { "static swap of $field did not take effect" }
    }
}
