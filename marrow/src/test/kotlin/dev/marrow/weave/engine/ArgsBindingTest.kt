package dev.marrow.weave.engine

import dev.marrow.weave.Args
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

class ArgsBindingTest {
    /** An edit-and-proceed handler changes the int argument; the call proceeds with the new value. */
    @Test
    fun handlerEditReachesNext() {
        val lookup = MethodHandles.lookup()
        val next = lookup.findStatic(
            ArgsBindingTest::class.java, "label",
            MethodType.methodType(String::class.java, String::class.java, Int::class.javaPrimitiveType),
        )
        val handler = lookup.findStatic(
            ArgsBindingTest::class.java, "bump", MethodType.methodType(Void.TYPE, Args::class.java),
        )
        val bound = ArgsBinding.bindArgs(handler, next, 0)
        assertEquals("n=42", bound.invokeWithArguments("n", 41))
    }

    companion object {
        @JvmStatic
        fun label(prefix: String, value: Int): String = "$prefix=$value"

        @JvmStatic
        fun bump(args: Args) = args.set(1, args.get<Int>(1) + 1)
    }
}
