package dev.marrow.weave.engine

import dev.marrow.weave.Args
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/** Adapts an edit-and-proceed handler to the interception call site's reference and primitive values. */
internal object ArgsBinding {
    /**
     * @param leading  Dynamic receiver count (0 for INVOKESTATIC/DYNAMIC call
     *                 sites, 1 for every receiver-bearing kind). Only the
     *                 dynamic arguments are spread into the Args.
     */
    fun bindArgs(handler: MethodHandle, next: MethodHandle, leading: Int): MethodHandle {
        require(handler.type() == MethodType.methodType(Void.TYPE, Args::class.java)) {
            "modify-args handlers are (Args)void, found ${handler.type()}"
        }

        val nextType = next.type()
        // For next (Foo, int, String)R with leading 1, dynamicCount is 2 and types is [int,
        // String].
        val dynamicCount = nextType.parameterCount() - leading
        require(leading in 0..1 && dynamicCount >= 1) {
            "modify-args requires an invocation with at least one argument: $nextType"
        }

        // Each argument keeps its frozen parameter type, so primitive slots
        // box on spread and unbox on filter by the ordinary conversions.
        val types = Array(dynamicCount) { nextType.parameterType(leading + it) }

        // mutate has type (Object[])Object[], with the handler and types already bound.
        val mutate = MethodHandles.insertArguments(MUTATE, 0, handler, types)

        // next: (leading dynamics) -> R, with the dynamic arguments spread
        // out so the caller-owned array can be filtered in place.
        val spreader = next.asSpreader(leading, Array<Any?>::class.java, dynamicCount)

        // The spreader's array slot takes mutate's output, so next receives the filtered array.
        val filtered = MethodHandles.filterArguments(spreader, leading, mutate)
        // The collector yields Object slots; asType restores nextType, boxing and unboxing
        // primitive arguments.
        return filtered.asCollector(leading, Array<Any?>::class.java, dynamicCount).asType(nextType)
    }

    private val LOOKUP: MethodHandles.Lookup = MethodHandles.lookup()

    private val MUTATE: MethodHandle = LOOKUP.findStatic(
        ArgsBinding::class.java,
        "mutateArgs",
        MethodType.methodType(
            Array<Any?>::class.java,
            MethodHandle::class.java,
            Class::class.java.arrayType(),
            Array<Any?>::class.java,
        ),
    )

    @JvmStatic
    private fun mutateArgs(handler: MethodHandle, types: Array<Class<*>>, values: Array<Any?>): Array<Any?> {
        handler.invoke(Args(values, types))
        // Returns the array the handler saw, so next receives whatever it holds now.
        return values
    }

}
