/*
 * Extends a matched node's Selection by one step. Every invoke overload combines the current
 * selection with a call reference, property reference, Local or Condition, plus an ordinal, into a
 * child Selection. It then hands attach a lambda that runs the caller's body on an Injection
 * scope. The body is rewritten from a receiver lambda into one that takes the scope as an explicit
 * first parameter and forwards any further values in order. The file-wide suppression lets the
 * code use the compiler-internal LowPriorityInOverloadResolution annotation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.marrow.weave

import kotlin.internal.LowPriorityInOverloadResolution
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty0
import kotlin.reflect.KProperty1

/**
 * Scoped builder over a matched node; each `invoke` overload selects a child within [selection]
 * (by call, field, local or condition, optionally by [ordinal][Selection]) and attaches `body` to it.
 */
open class NodeInjector<T, E> @PublishedApi internal constructor(@PublishedApi internal val selection: Selection<T, E>) {
    /**
     * The call overloads differ only in the arity of body, from zero to five extra values whose
     * types A1 to A5 the caller fixes, and JvmName gives each overload a distinct compiled name.
     */
    @JvmName("call0")
    inline operator fun <Q> invoke(member: KFunction<Q>, ordinal: Int = -1, crossinline body: Injection<T, E>.() -> Unit) {
        // crossinline is required because body runs inside the lambda given to attach rather than
        // directly in this function, and ordinal is passed on unchanged.
        attach<Unit>(Selection<T, E>(selection, member, ordinal)) { scope: Injection<T, E> -> scope.body() }
    }
    @JvmName("call1")
    inline operator fun <A1, Q> invoke(member: KFunction<Q>, ordinal: Int = -1, crossinline body: Injection<T, E>.(A1) -> Unit) {
        attach<Unit>(Selection<T, E>(selection, member, ordinal)) { scope: Injection<T, E>, a: A1 -> scope.body(a) }
    }
    @JvmName("call2")
    inline operator fun <A1, A2, Q> invoke(member: KFunction<Q>, ordinal: Int = -1, crossinline body: Injection<T, E>.(A1, A2) -> Unit) {
        attach<Unit>(Selection<T, E>(selection, member, ordinal)) { scope: Injection<T, E>, a: A1, b: A2 -> scope.body(a, b) }
    }
    @JvmName("call3")
    inline operator fun <A1, A2, A3, Q> invoke(member: KFunction<Q>, ordinal: Int = -1, crossinline body: Injection<T, E>.(A1, A2, A3) -> Unit) {
        attach<Unit>(Selection<T, E>(selection, member, ordinal)) { scope: Injection<T, E>, a: A1, b: A2, c: A3 -> scope.body(a, b, c) }
    }
    @JvmName("call4")
    inline operator fun <A1, A2, A3, A4, Q> invoke(member: KFunction<Q>, ordinal: Int = -1, crossinline body: Injection<T, E>.(A1, A2, A3, A4) -> Unit) {
        attach<Unit>(Selection<T, E>(selection, member, ordinal)) { scope: Injection<T, E>, a: A1, b: A2, c: A3, d: A4 -> scope.body(a, b, c, d) }
    }
    @JvmName("call5")
    inline operator fun <A1, A2, A3, A4, A5, Q> invoke(member: KFunction<Q>, ordinal: Int = -1, crossinline body: Injection<T, E>.(A1, A2, A3, A4, A5) -> Unit) {
        attach<Unit>(Selection<T, E>(selection, member, ordinal)) { scope: Injection<T, E>, a: A1, b: A2, c: A3, d: A4, e: A5 -> scope.body(a, b, c, d, e) }
    }

    /**
     * Low priority makes the compiler pick another overload when a reference could fit both, so a
     * property overload is chosen only when no other candidate applies.
     */
    @LowPriorityInOverloadResolution
    @JvmName("field1")
    inline operator fun <F, V> invoke(selected: KProperty1<F, V>, ordinal: Int = -1, crossinline body: Injection<T, E>.(F) -> Unit) {
        // The body receives one value of type F, the receiver type of the selected property.
        attach<Unit>(Selection<T, E>(selection, selected, ordinal)) { scope: Injection<T, E>, d1: F -> scope.body(d1) }
    }
    @LowPriorityInOverloadResolution
    @JvmName("field0")
    inline operator fun <V> invoke(selected: KProperty0<V>, ordinal: Int = -1, crossinline body: Injection<T, E>.() -> Unit) {
        attach<Unit>(Selection<T, E>(selection, selected, ordinal)) { scope: Injection<T, E> -> scope.body() }
    }

    @JvmName("local")
    inline operator fun <V> invoke(selected: Local<V>, ordinal: Int = -1, crossinline body: Injection<T, E>.() -> Unit) {
        attach<Unit>(Selection<T, E>(selection, selected, ordinal)) { scope: Injection<T, E> -> scope.body() }
    }

    @JvmName("condition")
    inline operator fun invoke(selected: Condition, ordinal: Int = -1, crossinline body: Injection<T, E>.() -> Unit) {
        attach<Unit>(Selection<T, E>(selection, selected, ordinal)) { scope: Injection<T, E> -> scope.body() }
    }
}
