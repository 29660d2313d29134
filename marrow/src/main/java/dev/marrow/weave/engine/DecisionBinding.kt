package dev.marrow.weave.engine

import dev.marrow.weave.Decision
import dev.marrow.weave.bootstrap.PatchBootstrap
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * Shared wiring from a deciding handler [MethodHandle] to the value a reentry
 * slot expects as its return. The handler's result is filtered through a
 * static adapter that translates the returned [Decision]:
 *
 *  - [bind] maps a cancel-capable [Decision] onto the reentry return:
 *    `Keep` yields [PatchBootstrap.CONTINUE], a valued `Return` yields
 *    `Array<Any?>{value}`, and `ReturnVoid` yields `null`. A `Replace`
 *    fails closed.
 *  - [bindModify] additionally accepts `Replace`, yielding
 *    `Array<Any?>{replacement}`, and wraps `Return` / `ReturnVoid` in a
 *    [PatchBootstrap.MethodReturn].
 *  - [bindOverwrite] packs the handler's result into an `Array<Any?>`
 *    payload, or `null` for a void handler.
 *
 * Every rejected decision is reported as an [IllegalStateException] prefixed
 * with the operation id, when one is given.
 */
object DecisionBinding {
    /**
     * This object's own lookup, so findStatic below can reach the private adapters.
     */
    private val LOOKUP = MethodHandles.lookup()

    /**
     * Boxed wrappers keyed by the single-character JVM descriptor of a
     * primitive type. Used to type-check decision values against a
     * primitive-typed value or return channel.
     */
    private val PRIMITIVE_WRAPPERS: Map<String, Class<*>> = mapOf(
        "I" to Int::class.javaObjectType,
        "J" to Long::class.javaObjectType,
        "F" to Float::class.javaObjectType,
        "D" to Double::class.javaObjectType,
        "Z" to Boolean::class.javaObjectType,
        "B" to Byte::class.javaObjectType,
        "S" to Short::class.javaObjectType,
        "C" to Char::class.javaObjectType,
    )

    private val WRAP_RETURN = LOOKUP.findStatic(
        DecisionBinding::class.java,
        "wrapReturn",
        MethodType.methodType(Any::class.java, Any::class.java),
    )

    /**
     * The three leading arguments are bound with insertArguments, leaving (Decision)Object, which
     * is the shape filterReturnValue needs as the filter on a Decision-returning handler.
     */
    private val ADAPT_CANCEL = LOOKUP.findStatic(
        DecisionBinding::class.java,
        "adaptCancelDecision",
        MethodType.methodType(
            Any::class.java,
            String::class.java, java.lang.Boolean.TYPE,
            Class::class.java,
            Decision::class.java,
        ),
    )

    /**
     * As with ADAPT_CANCEL, the five leading arguments are bound, leaving (Decision)Object as the
     * filter.
     */
    private val ADAPT_MODIFY = LOOKUP.findStatic(
        DecisionBinding::class.java,
        "adaptModifyDecision",
        MethodType.methodType(
            Any::class.java,
            String::class.java, java.lang.Boolean.TYPE,
            Class::class.java,
            java.lang.Boolean.TYPE,
            Class::class.java,
            Decision::class.java,
        ),
    )

    /**
     * Bind a handler returning [Decision] so its result becomes the reentry
     * return computed by [adaptCancelDecision]. A handler with any other
     * return type is rejected with an [IllegalArgumentException].
     *
     * `returnDescriptor` pins a `Decision.Return` value to the target's
     * primitive return type, when it has one: a value of the wrong type fails
     * here, attributed to `operationId`. `voidTarget` rejects value-bearing
     * decisions at a void target and `ReturnVoid` at a value-returning one.
     */
    internal fun bind(
        handler: MethodHandle,
        voidTarget: Boolean,
        operationId: String = "",
        returnDescriptor: String = "",
    ): MethodHandle {
        // filterReturnValue needs the handler's return type to equal the filter's Decision
        // parameter exactly, so a handler declared to return a Decision subtype is rejected too.
        require(handler.type().returnType() == Decision::class.java) {
            "Deciding handler must return Decision, found ${handler.type()}"
        }
        // The lookup yields null for "" or any reference descriptor, which turns the return check
        // off. For example, "I" pins Return values to Integer, while "Ljava/lang/String;" checks
        // nothing.
        return MethodHandles.filterReturnValue(
            handler,
            MethodHandles.insertArguments(
                ADAPT_CANCEL,
                0,
                operationId,
                voidTarget,
                PRIMITIVE_WRAPPERS[returnDescriptor],
            ),
        )
    }

    /**
     * Translate one cancel-capable [decision] into the reentry return the
     * slot applies: `Keep` is [PatchBootstrap.CONTINUE], `Return` is a
     * type-checked `Array<Any?>{value}` on a value-returning target, and
     * `ReturnVoid` is `null` on a void target. `Replace` is invalid here.
     */
    @JvmStatic
    @Suppress("UNUSED")
    private fun adaptCancelDecision(
        operationId: String,
        voidTarget: Boolean,
        expectedReturn: Class<*>?,
        decision: Decision<*, *>,
    ): Any? = when (decision) {
        Decision.Keep -> PatchBootstrap.CONTINUE
        is Decision.Replace -> throw attributed(
            operationId,
            "Decision.Replace is invalid at a cancellation boundary; return Decision.Return",
        )
        is Decision.Return -> {
            if (voidTarget) throw attributed(operationId, "Decision.Return(value) is invalid for a void target")
            // The one-element array keeps Return(null) apart from ReturnVoid, whose result is a
            // bare null.
            arrayOf(checkedValue(operationId, "Return", decision.value, expectedReturn))
        }
        Decision.ReturnVoid -> {
            if (!voidTarget) throw attributed(operationId, "Decision.ReturnVoid is invalid for a value-returning target")
            null
        }
    }

    /**
     * Bind a deciding `modify` handler: [PatchBootstrap.CONTINUE] keeps the
     * original value (Keep), `Array<Any?>{replacement}` carries the rewritten
     * value (Replace), and a [PatchBootstrap.MethodReturn] carries an early
     * return (Return / ReturnVoid, checked against `voidTarget` as in [bind]).
     * A replacement must be an instance of the handler's first parameter type,
     * boxed when that type is primitive.
     */
    internal fun bindModify(
        handler: MethodHandle,
        voidTarget: Boolean,
        operationId: String = "",
        returnDescriptor: String = "",
    ): MethodHandle {
        require(handler.type().returnType() == Decision::class.java) {
            "Deciding modify handler must return Decision, found ${handler.type()}"
        }
        // A handler with no parameters fails here with an IndexOutOfBoundsException.
        val valueParam = handler.type().parameterType(0)
        // A null replacement is only allowed when the value parameter is a
        // reference type.
        return MethodHandles.filterReturnValue(
            handler,
            MethodHandles.insertArguments(
                ADAPT_MODIFY,
                0,
                operationId,
                voidTarget,
                if (valueParam.isPrimitive) {
                    // getValue cannot miss, because a parameter type is never void and every other
                    // primitive has an entry. For example, int gives "I", which maps to Integer.
                    PRIMITIVE_WRAPPERS.getValue(valueParam.descriptorString())
                } else {
                    valueParam
                },
                !valueParam.isPrimitive,
                PRIMITIVE_WRAPPERS[returnDescriptor],
            ),
        )
    }

    /**
     * This is the modify counterpart of adaptCancelDecision. Replace is checked against the site's
     * value type, and Return is checked against the target's return type.
     */
    @JvmStatic
    @Suppress("UNUSED")
    private fun adaptModifyDecision(
        operationId: String,
        voidTarget: Boolean,
        expectedValue: Class<*>,
        allowNullValue: Boolean,
        expectedReturn: Class<*>?,
        decision: Decision<*, *>,
    ): Any? = when (decision) {
        Decision.Keep -> PatchBootstrap.CONTINUE
        is Decision.Replace<*> -> arrayOf<Any?>(decision.value.also { value ->
            if (value == null) {
                // allowNullValue is false only when the value parameter is primitive, where a null
                // could not be unboxed.
                if (!allowNullValue) {
                    throw attributed(
                        operationId,
                        "Decision.Replace(null) is invalid at a primitive-typed site",
                    )
                }
            } else {
                // A wrong-typed replacement fails here rather than reaching
                // the site unchecked.
                if (!expectedValue.isInstance(value)) {
                    throw attributed(
                        operationId,
                        "Decision.Replace carries ${value.javaClass.name} but the site's value type requires ${expectedValue.name}",
                    )
                }
            }
        })
        is Decision.Return<*> -> {
            if (voidTarget) throw attributed(operationId, "Decision.Return(value) is invalid for a void target")
            // MethodReturn keeps an early return apart from the Array that carries a Replace.
            PatchBootstrap.MethodReturn(checkedValue(operationId, "Return", decision.value, expectedReturn))
        }
        Decision.ReturnVoid -> {
            if (!voidTarget) throw attributed(operationId, "Decision.ReturnVoid is invalid for a value-returning target")
            PatchBootstrap.MethodReturn(null)
        }
    }

    /**
     * Reject a wrong-typed decision value before it escapes into host
     * bytecode, attributing the failure to `operationId`. `expected` is null
     * when the target's return type is not primitive, in which case no check
     * is made.
     */
    @JvmStatic
    @Suppress("UNUSED")
    private fun checkedValue(
        operationId: String,
        arm: String,
        value: Any?,
        expected: Class<*>?,
    ): Any? {
        // isInstance(null) is false, so a null value fails when expected is non-null, meaning at a
        // primitive-typed target. When expected is null, any value, null included, passes.
        if (expected != null && !expected.isInstance(value)) {
            throw attributed(
                operationId,
                "Decision.$arm carries ${value?.javaClass?.name ?: "null"} but the target requires ${expected.name}",
            )
        }
        return value
    }

    /**
     * An empty operationId leaves the message unprefixed.
     */
    private fun attributed(operationId: String, message: String): IllegalStateException =
        IllegalStateException(if (operationId.isEmpty()) message else "[$operationId] $message")

    /**
     * A handler's result folded into the payload an INVOKE reentry slot
     * expects as its return: a void handler runs and yields `null`, any other
     * handler's result is boxed if primitive and packed as `Array<Any?>{value}`.
     */
    internal fun bindOverwrite(handler: MethodHandle): MethodHandle {
        // A void result cannot feed a filter that takes a value. foldArguments with a void
        // combiner runs the handler and passes the same arguments on unchanged.
        return if (handler.type().returnType() == Void.TYPE) {
            // Run the handler for its effect, then return a constant null
            // with the handler's arguments dropped.
            MethodHandles.foldArguments(
                MethodHandles.dropArguments(
                    MethodHandles.constant(Any::class.java, null),
                    0,
                    handler.type().parameterList(),
                ),
                handler,
            )
        } else {
            // asType boxes a primitive return (for example int becomes Integer) so that
            // WRAP_RETURN's Object parameter matches.
            val boxed = handler.asType(handler.type().changeReturnType(Any::class.java))
            MethodHandles.filterReturnValue(boxed, WRAP_RETURN)
        }
    }

    /**
     * This always yields an array, even for a null value, so a value-returning handler is never
     * confused with a void one.
     */
    @JvmStatic
    @Suppress("UNUSED")
    private fun wrapReturn(value: Any?): Any = arrayOf<Any?>(value)
}
