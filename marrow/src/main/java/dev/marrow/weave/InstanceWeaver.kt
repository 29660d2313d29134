/*
 * Binds the held instance to a member reference of its class and passes a body to attach, giving a
 * Last typed by the member's result. Each invoke overload covers one member arity, from no
 * arguments up to six beyond the receiver. Each one builds a Selection around a Bound of the
 * instance and member through the matching select. It then adapts the body so the Proceed scope
 * arrives as an explicit first argument.
 */
package dev.marrow.weave

import kotlin.reflect.KFunction1
import kotlin.reflect.KFunction2
import kotlin.reflect.KFunction3
import kotlin.reflect.KFunction4
import kotlin.reflect.KFunction5
import kotlin.reflect.KFunction6
import kotlin.reflect.KFunction7

/** A binding over the selected instance of a chain. */
class InstanceWeaver<T : Any> @PublishedApi internal constructor(@PublishedApi internal val instance: T) {

    /**
     * A KFunction1 here is a member taking only the receiver, so the body gets a Proceed0 scope
     * and no arguments; body is crossinline because it runs inside the adapter lambda rather than
     * directly in this inline call.
     */
    @JvmName("member1")
    inline operator fun <R> invoke(member: KFunction1<T, R>, crossinline body: Proceed0<T, R>.() -> R): Last<R> =
        attach(select(member)) { scope: Proceed0<T, R> -> scope.body() }
    @JvmName("select1")
    @PublishedApi internal inline fun <R> select(member: KFunction1<T, R>): Selection<T, R> =
        Selection(Bound(instance, member))

    /**
     * With KFunction2 the member takes one argument besides the receiver, so the adapter receives
     * the scope and p1 and forwards p1 to the body.
     */
    @JvmName("member2")
    inline operator fun <P1, R> invoke(member: KFunction2<T, P1, R>, crossinline body: Proceed1<T, P1, R>.(P1) -> R): Last<R> =
        attach(select(member)) { scope: Proceed1<T, P1, R>, p1: P1 -> scope.body(p1) }
    @JvmName("select2")
    @PublishedApi internal inline fun <P1, R> select(member: KFunction2<T, P1, R>): Selection<T, R> =
        Selection(Bound(instance, member))

    @JvmName("member3")
    inline operator fun <P1, P2, R> invoke(member: KFunction3<T, P1, P2, R>, crossinline body: Proceed2<T, P1, P2, R>.(P1, P2) -> R): Last<R> =
        attach(select(member)) { scope: Proceed2<T, P1, P2, R>, p1: P1, p2: P2 -> scope.body(p1, p2) }
    @JvmName("select3")
    @PublishedApi internal inline fun <P1, P2, R> select(member: KFunction3<T, P1, P2, R>): Selection<T, R> =
        Selection(Bound(instance, member))

    @JvmName("member4")
    inline operator fun <P1, P2, P3, R> invoke(member: KFunction4<T, P1, P2, P3, R>, crossinline body: Proceed3<T, P1, P2, P3, R>.(P1, P2, P3) -> R): Last<R> =
        attach(select(member)) { scope: Proceed3<T, P1, P2, P3, R>, p1: P1, p2: P2, p3: P3 -> scope.body(p1, p2, p3) }
    @JvmName("select4")
    @PublishedApi internal inline fun <P1, P2, P3, R> select(member: KFunction4<T, P1, P2, P3, R>): Selection<T, R> =
        Selection(Bound(instance, member))

    @JvmName("member5")
    inline operator fun <P1, P2, P3, P4, R> invoke(member: KFunction5<T, P1, P2, P3, P4, R>, crossinline body: Proceed4<T, P1, P2, P3, P4, R>.(P1, P2, P3, P4) -> R): Last<R> =
        attach(select(member)) { scope: Proceed4<T, P1, P2, P3, P4, R>, p1: P1, p2: P2, p3: P3, p4: P4 -> scope.body(p1, p2, p3, p4) }
    @JvmName("select5")
    @PublishedApi internal inline fun <P1, P2, P3, P4, R> select(member: KFunction5<T, P1, P2, P3, P4, R>): Selection<T, R> =
        Selection(Bound(instance, member))

    @JvmName("member6")
    inline operator fun <P1, P2, P3, P4, P5, R> invoke(member: KFunction6<T, P1, P2, P3, P4, P5, R>, crossinline body: Proceed5<T, P1, P2, P3, P4, P5, R>.(P1, P2, P3, P4, P5) -> R): Last<R> =
        attach(select(member)) { scope: Proceed5<T, P1, P2, P3, P4, P5, R>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5 -> scope.body(p1, p2, p3, p4, p5) }
    @JvmName("select6")
    @PublishedApi internal inline fun <P1, P2, P3, P4, P5, R> select(member: KFunction6<T, P1, P2, P3, P4, P5, R>): Selection<T, R> =
        Selection(Bound(instance, member))

    /**
     * The widest overload: a KFunction7 member takes six arguments, and the adapter forwards p1 to
     * p6 to the body in declaration order.
     */
    @JvmName("member7")
    inline operator fun <P1, P2, P3, P4, P5, P6, R> invoke(member: KFunction7<T, P1, P2, P3, P4, P5, P6, R>, crossinline body: Proceed6<T, P1, P2, P3, P4, P5, P6, R>.(P1, P2, P3, P4, P5, P6) -> R): Last<R> =
        attach(select(member)) { scope: Proceed6<T, P1, P2, P3, P4, P5, P6, R>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6 -> scope.body(p1, p2, p3, p4, p5, p6) }
    /**
     * Builds the same Selection shape as every other arity; only the member's static type differs.
     */
    @JvmName("select7")
    @PublishedApi internal inline fun <P1, P2, P3, P4, P5, P6, R> select(member: KFunction7<T, P1, P2, P3, P4, P5, P6, R>): Selection<T, R> =
        Selection(Bound(instance, member))
}
