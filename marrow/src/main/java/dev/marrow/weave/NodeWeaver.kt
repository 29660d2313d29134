@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.internal.LowPriorityInOverloadResolution
import kotlin.reflect.KCallable
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty0
import kotlin.reflect.KProperty1

/** Chooses what the last stage around a node does; each form fixes the shape its body accepts. */
public open class NodeWeaver<T, E> @PublishedApi internal constructor(
    @property:PublishedApi internal val selection: Selection<T, E>,
) {
    /** The last stage around a declared function: no arguments, its return channel is the result. */
    @JvmName("call0")
    public inline operator fun <Q> invoke(
        member: KFunction<Q>,
        ordinal: Int = -1,
        noinline body: Inner0<T, E, Q>.() -> Q,
    ): Last<Q> = attach(Selection<T, E>(selection, member, ordinal)) { scope: Inner0<T, E, Q> -> body(scope) }

    /** The last stage around a one-argument function. */
    @JvmName("call1")
    public inline operator fun <A1, Q> invoke(
        member: KFunction<Q>,
        ordinal: Int = -1,
        noinline body: Inner1<T, E, A1, Q>.(A1) -> Q,
    ): Last<Q> = attach(Selection<T, E>(selection, member, ordinal)) { scope: Inner1<T, E, A1, Q>, a1: A1 -> body(scope, a1) }

    /** The last stage around a two-argument function. */
    @JvmName("call2")
    public inline operator fun <A1, A2, Q> invoke(
        member: KFunction<Q>,
        ordinal: Int = -1,
        noinline body: Inner2<T, E, A1, A2, Q>.(A1, A2) -> Q,
    ): Last<Q> = attach(Selection<T, E>(selection, member, ordinal)) { scope: Inner2<T, E, A1, A2, Q>, a1: A1, a2: A2 -> body(scope, a1, a2) }

    /** The last stage around a three-argument function. */
    @JvmName("call3")
    public inline operator fun <A1, A2, A3, Q> invoke(
        member: KFunction<Q>,
        ordinal: Int = -1,
        noinline body: Inner3<T, E, A1, A2, A3, Q>.(A1, A2, A3) -> Q,
    ): Last<Q> = attach(Selection<T, E>(selection, member, ordinal)) { scope: Inner3<T, E, A1, A2, A3, Q>, a1: A1, a2: A2, a3: A3 -> body(scope, a1, a2, a3) }

    /** The last stage around a four-argument function. */
    @JvmName("call4")
    public inline operator fun <A1, A2, A3, A4, Q> invoke(
        member: KFunction<Q>,
        ordinal: Int = -1,
        noinline body: Inner4<T, E, A1, A2, A3, A4, Q>.(A1, A2, A3, A4) -> Q,
    ): Last<Q> = attach(Selection<T, E>(selection, member, ordinal)) { scope: Inner4<T, E, A1, A2, A3, A4, Q>, a1: A1, a2: A2, a3: A3, a4: A4 ->
        body(scope, a1, a2, a3, a4)
    }

    /** The last stage around a five-argument function. */
    @JvmName("call5")
    public inline operator fun <A1, A2, A3, A4, A5, Q> invoke(
        member: KFunction<Q>,
        ordinal: Int = -1,
        noinline body: Inner5<T, E, A1, A2, A3, A4, A5, Q>.(A1, A2, A3, A4, A5) -> Q,
    ): Last<Q> = attach(Selection<T, E>(selection, member, ordinal)) { scope: Inner5<T, E, A1, A2, A3, A4, A5, Q>, a1: A1, a2: A2, a3: A3, a4: A4, a5: A5 ->
        body(scope, a1, a2, a3, a4, a5)
    }

    /** The last stage around a property without owner argument: no arguments, the value chosen from the result. */
    @LowPriorityInOverloadResolution
    @JvmName("field0")
    public inline operator fun <V> invoke(
        selected: KProperty0<V>,
        ordinal: Int = -1,
        noinline body: Inner0<T, E, V>.() -> V,
    ): Last<V> = attach(Selection<T, E>(selection, selected, ordinal)) { scope: Inner0<T, E, V> -> body(scope) }

    /** The last stage around a member property; the body receives the owner. */
    @LowPriorityInOverloadResolution
    @JvmName("field1")
    public inline operator fun <F, V> invoke(
        selected: KProperty1<F, V>,
        ordinal: Int = -1,
        noinline body: Inner1<T, E, F, V>.(F) -> V,
    ): Last<V> = attach(Selection<T, E>(selection, selected, ordinal)) { scope: Inner1<T, E, F, V>, owner: F -> body(scope, owner) }

    /** The last stage around a declared local; the replacement value is chosen from the result. */
    @JvmName("local")
    public inline operator fun <V> invoke(
        selected: Local<V>,
        ordinal: Int = -1,
        noinline body: Inner0<T, E, V>.() -> V,
    ): Last<V> = attach(Selection<T, E>(selection, selected, ordinal)) { scope: Inner0<T, E, V> -> body(scope) }

    /** The last stage around a condition's evaluation, which the replacement boolean supplants. */
    @JvmName("condition")
    public inline operator fun invoke(
        selected: Condition,
        ordinal: Int = -1,
        noinline body: Inner0<T, E, Boolean>.() -> Boolean,
    ): Last<Boolean> = attach(Selection<T, E>(selection, selected, ordinal)) { scope: Inner0<T, E, Boolean> -> body(scope) }

    /** Picks the subject of a modification from one of the node's subjects, by declaration and its ordinal. */
    public inline operator fun invoke(member: KCallable<*>, ordinal: Int = -1): Selection<T, E> =
        Selection(selection, member, ordinal)

    /** Picks a declared local; ordinal picks among instances. */
    public inline operator fun invoke(selected: Local<*>, ordinal: Int = -1): Selection<T, E> =
        Selection(selection, selected, ordinal)

    /** Picks a condition among the branch conditions a node may carry. */
    public inline operator fun invoke(selected: Condition, ordinal: Int = -1): Selection<T, E> =
        Selection(selection, selected, ordinal)
}
