/*
 * Builds weave registrations for members of the one class held in owner, grouped by parameter
 * count from zero to seven. Every method pairs owner with a member reference or selector and an
 * ordinal into an OnClass. It then either returns that wrapped in a typed Selection, or hands
 * attach a Selection<Any?, Any?> plus an adapter lambda and returns the resulting Last. The
 * adapters only redeclare parameter types and forward to the caller's body, so the typed signature
 * is checked at the call site while attach sees the erased form. owner is the only state and is
 * read-only, so calls do not depend on each other's order. The file-level Suppress lets the file
 * use the standard library's internal LowPriorityInOverloadResolution annotation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.marrow.weave

import kotlin.internal.LowPriorityInOverloadResolution
import kotlin.reflect.KClass
import kotlin.reflect.KFunction

/**
 * Scoped entry point for weaves targeting the class [owner].
 */
public class ClassWeaver<K : Any> @PublishedApi internal constructor(
    @PublishedApi internal val owner: KClass<K>,
) {
    // ----- arity 0 -----

    public inline fun <R : Any?> static0(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed0<Unit, R>) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed0<Unit, R> -> body(scope) }

    /**
     * The selector's R does not reach the result: the scope's last type argument and the returned
     * Last are both fixed to Unit. The ordinal is always -1, since no ordinal parameter is
     * offered.
     */
    public inline fun <R : Any?> delegation0(selected: Delegation0<R>, crossinline body: (Proceed0<Unit, Unit>) -> Unit): Last<Unit> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed0<Unit, Unit> -> body(scope) }

    /**
     * Unlike the static and delegation forms, the scope's first and last type arguments are both
     * K, so the body must produce an instance of owner's class, and Last<K> carries that type.
     */
    public inline fun init0(selected: Init0, crossinline body: (Proceed0<K, K>) -> K): Last<K> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed0<K, K> -> body(scope) }

    /**
     * Only builds the typed Selection and attaches nothing. Unit in the first slot matches the
     * Proceed0<Unit, R> scope that static0 gives its body.
     */
    public inline fun <R : Any?> select0(member: KFunction<R>, ordinal: Int = -1): Selection<Unit, R> =
        Selection(OnClass(owner, member, ordinal))

    /**
     * The result is Selection<K, Unit>, whereas init0 types its scope's result as K; the ordinal
     * is pinned to -1.
     */
    public inline fun selectInit0(selected: Init0): Selection<K, Unit> =
        Selection(OnClass(owner, selected, -1))

    // ----- arity 1 -----

    public inline fun <P1 : Any?, R : Any?> member1(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed0<P1, R>) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed0<P1, R> -> body(scope) }

    /**
     * The JVM name is set explicitly, and the internal annotation ranks this function below
     * competing same-named candidates during overload resolution. Unlike member1, which folds P1
     * into the scope's first type argument and passes the body no values, this form passes P1 to
     * the body and puts Unit first in the scope.
     */
    @LowPriorityInOverloadResolution
    @JvmName("static1")
    public inline fun <P1 : Any?, R : Any?> static1(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed1<Unit, P1, R>, P1) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed1<Unit, P1, R>, p1: P1 -> body(scope, p1) }

    /**
     * Same shape as static1, except the body must return Unit and no ordinal is accepted; P1 is
     * still forwarded to the body as a separate argument.
     */
    public inline fun <P1 : Any?, R : Any?> delegation1(selected: Delegation1<P1, R>, crossinline body: (Proceed1<Unit, P1, Unit>, P1) -> Unit): Last<Unit> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed1<Unit, P1, Unit>, p1: P1 -> body(scope, p1) }

    /**
     * Example: for an Init1<Int> selector, the body receives a Proceed1<K, Int, K> and the Int
     * value and must return a K, which is also the type carried by the returned Last<K>.
     */
    public inline fun <P1 : Any?> init1(selected: Init1<P1>, crossinline body: (Proceed1<K, P1, K>, P1) -> K): Last<K> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed1<K, P1, K>, p1: P1 -> body(scope, p1) }

    /**
     * Neither P1 nor R is pinned by the Selection constructor; R comes from the member reference,
     * while P1 needs an expected type or explicit type arguments.
     */
    public inline fun <P1 : Any?, R : Any?> select1(member: KFunction<R>, ordinal: Int = -1): Selection<P1, R> =
        Selection(OnClass(owner, member, ordinal))

    /**
     * P1 is inferred from the Init1 argument but does not survive into the result, which keeps
     * only K and Unit.
     */
    public inline fun <P1 : Any?> selectInit1(selected: Init1<P1>): Selection<K, Unit> =
        Selection(OnClass(owner, selected, -1))

    // ----- arity 2 -----

    public inline fun <P1 : Any?, P2 : Any?, R : Any?> member2(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed1<P1, P2, R>, P2) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed1<P1, P2, R>, p2: P2 -> body(scope, p2) }

    /**
     * Compare member2: member2<Foo, Int, String>(ref) gives the body (Proceed1<Foo, Int, String>,
     * Int) -> String, with Foo only in the scope. static2<Foo, Int, String>(ref) instead gives
     * (Proceed2<Unit, Foo, Int, String>, Foo, Int) -> String.
     */
    @LowPriorityInOverloadResolution
    @JvmName("static2")
    public inline fun <P1 : Any?, P2 : Any?, R : Any?> static2(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed2<Unit, P1, P2, R>, P1, P2) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed2<Unit, P1, P2, R>, p1: P1, p2: P2 -> body(scope, p1, p2) }

    /**
     * Both arguments are forwarded in declaration order, neither reordered nor dropped, and the
     * selector's R is again replaced by Unit in the scope and the result.
     */
    public inline fun <P1 : Any?, P2 : Any?, R : Any?> delegation2(selected: Delegation2<P1, P2, R>, crossinline body: (Proceed2<Unit, P1, P2, Unit>, P1, P2) -> Unit): Last<Unit> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed2<Unit, P1, P2, Unit>, p1: P1, p2: P2 -> body(scope, p1, p2) }

    /**
     * K fills both ends of the Proceed2 type, so the value the body returns, whether from the
     * scope or built by hand, must be an instance of owner's class.
     */
    public inline fun <P1 : Any?, P2 : Any?> init2(selected: Init2<P1, P2>, crossinline body: (Proceed2<K, P1, P2, K>, P1, P2) -> K): Last<K> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed2<K, P1, P2, K>, p1: P1, p2: P2 -> body(scope, p1, p2) }

    /**
     * P2 occurs in no parameter or result type, so it cannot be inferred, and Kotlin then requires
     * every type argument to be written, for example select2<Foo, Int, String>(ref).
     */
    public inline fun <P1 : Any?, P2 : Any?, R : Any?> select2(member: KFunction<R>, ordinal: Int = -1): Selection<P1, R> =
        Selection(OnClass(owner, member, ordinal))

    /**
     * Unlike select2, all type arguments are inferred from the Init2 argument, so none need to be
     * written.
     */
    public inline fun <P1 : Any?, P2 : Any?> selectInit2(selected: Init2<P1, P2>): Selection<K, Unit> =
        Selection(OnClass(owner, selected, -1))

    // ----- arity 3 -----

    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, R : Any?> member3(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed2<P1, P2, P3, R>, P2, P3) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed2<P1, P2, P3, R>, p2: P2, p3: P3 -> body(scope, p2, p3) }

    /**
     * For a three-parameter target this form yields a Proceed3 and all three values. member3
     * yields a Proceed2 whose first type argument is P1, and passes only P2 and P3.
     */
    @LowPriorityInOverloadResolution
    @JvmName("static3")
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, R : Any?> static3(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed3<Unit, P1, P2, P3, R>, P1, P2, P3) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed3<Unit, P1, P2, P3, R>, p1: P1, p2: P2, p3: P3 -> body(scope, p1, p2, p3) }

    /**
     * Because the function is inline and body is crossinline, the body is inlined into the adapter
     * lambda given to attach. A bare return inside the body is therefore not allowed; only
     * labelled returns from the lambda are.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, R : Any?> delegation3(selected: Delegation3<P1, P2, P3, R>, crossinline body: (Proceed3<Unit, P1, P2, P3, Unit>, P1, P2, P3) -> Unit): Last<Unit> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed3<Unit, P1, P2, P3, Unit>, p1: P1, p2: P2, p3: P3 -> body(scope, p1, p2, p3) }

    /**
     * The scope, the three forwarded values and the returned K follow the same layout as init1 and
     * init2, extended by one parameter.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?> init3(selected: Init3<P1, P2, P3>, crossinline body: (Proceed3<K, P1, P2, P3, K>, P1, P2, P3) -> K): Last<K> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed3<K, P1, P2, P3, K>, p1: P1, p2: P2, p3: P3 -> body(scope, p1, p2, p3) }

    /**
     * As with select2, P2 and P3 cannot be inferred, so all four type arguments must be supplied
     * explicitly.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, R : Any?> select3(member: KFunction<R>, ordinal: Int = -1): Selection<P1, R> =
        Selection(OnClass(owner, member, ordinal))

    /**
     * All three parameter types come from the Init3 argument; the result still exposes only K and
     * Unit.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?> selectInit3(selected: Init3<P1, P2, P3>): Selection<K, Unit> =
        Selection(OnClass(owner, selected, -1))

    // ----- arity 4 -----

    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, R : Any?> member4(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed3<P1, P2, P3, P4, R>, P2, P3, P4) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed3<P1, P2, P3, P4, R>, p2: P2, p3: P3, p4: P4 -> body(scope, p2, p3, p4) }

    /**
     * In every attach form, the Proceed arity equals the number of values the body receives after
     * the scope. Here that is four; member4 uses Proceed3 with three values.
     */
    @LowPriorityInOverloadResolution
    @JvmName("static4")
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, R : Any?> static4(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed4<Unit, P1, P2, P3, P4, R>, P1, P2, P3, P4) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed4<Unit, P1, P2, P3, P4, R>, p1: P1, p2: P2, p3: P3, p4: P4 -> body(scope, p1, p2, p3, p4) }

    /**
     * The delegation forms never take an ordinal, so two overloads of the same delegation target
     * cannot be told apart through this method.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, R : Any?> delegation4(selected: Delegation4<P1, P2, P3, P4, R>, crossinline body: (Proceed4<Unit, P1, P2, P3, P4, Unit>, P1, P2, P3, P4) -> Unit): Last<Unit> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed4<Unit, P1, P2, P3, P4, Unit>, p1: P1, p2: P2, p3: P3, p4: P4 -> body(scope, p1, p2, p3, p4) }

    /**
     * The Init4 selector fixes P1 to P4, so callers of init4 normally write no type arguments and
     * let the lambda parameters be typed from the selector.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?> init4(selected: Init4<P1, P2, P3, P4>, crossinline body: (Proceed4<K, P1, P2, P3, P4, K>, P1, P2, P3, P4) -> K): Last<K> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed4<K, P1, P2, P3, P4, K>, p1: P1, p2: P2, p3: P3, p4: P4 -> body(scope, p1, p2, p3, p4) }

    /**
     * R is inferred from the member reference, but P2 to P4 are not, so all five type arguments
     * must be given.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, R : Any?> select4(member: KFunction<R>, ordinal: Int = -1): Selection<P1, R> =
        Selection(OnClass(owner, member, ordinal))

    /**
     * The ordinal is fixed at -1, like every selectInit form.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?> selectInit4(selected: Init4<P1, P2, P3, P4>): Selection<K, Unit> =
        Selection(OnClass(owner, selected, -1))

    // ----- arity 5 -----

    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, R : Any?> member5(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed4<P1, P2, P3, P4, P5, R>, P2, P3, P4, P5) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed4<P1, P2, P3, P4, P5, R>, p2: P2, p3: P3, p4: P4, p5: P5 -> body(scope, p2, p3, p4, p5) }

    /**
     * Five values plus the scope reach the body. The member5 counterpart passes four values and
     * keeps P1 only as the scope's first type argument.
     */
    @LowPriorityInOverloadResolution
    @JvmName("static5")
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, R : Any?> static5(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed5<Unit, P1, P2, P3, P4, P5, R>, P1, P2, P3, P4, P5) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed5<Unit, P1, P2, P3, P4, P5, R>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5 -> body(scope, p1, p2, p3, p4, p5) }

    /**
     * The body's return type is Unit whatever R the Delegation5 declares, and the returned
     * Last<Unit> matches that.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, R : Any?> delegation5(selected: Delegation5<P1, P2, P3, P4, P5, R>, crossinline body: (Proceed5<Unit, P1, P2, P3, P4, P5, Unit>, P1, P2, P3, P4, P5) -> Unit): Last<Unit> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed5<Unit, P1, P2, P3, P4, P5, Unit>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5 -> body(scope, p1, p2, p3, p4, p5) }

    /**
     * The adapter forwards p1 to p5 unchanged to the body, and its result becomes the value the
     * body returns through attach.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?> init5(selected: Init5<P1, P2, P3, P4, P5>, crossinline body: (Proceed5<K, P1, P2, P3, P4, P5, K>, P1, P2, P3, P4, P5) -> K): Last<K> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed5<K, P1, P2, P3, P4, P5, K>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5 -> body(scope, p1, p2, p3, p4, p5) }

    /**
     * P2 to P5 cannot be inferred, so all six type arguments must be written explicitly.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, R : Any?> select5(member: KFunction<R>, ordinal: Int = -1): Selection<P1, R> =
        Selection(OnClass(owner, member, ordinal))

    /**
     * The parameter types are taken from the Init5 selector and dropped from the returned
     * Selection<K, Unit>.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?> selectInit5(selected: Init5<P1, P2, P3, P4, P5>): Selection<K, Unit> =
        Selection(OnClass(owner, selected, -1))

    // ----- arity 6 -----

    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, R : Any?> member6(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed5<P1, P2, P3, P4, P5, P6, R>, P2, P3, P4, P5, P6) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed5<P1, P2, P3, P4, P5, P6, R>, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6 -> body(scope, p2, p3, p4, p5, p6) }

    /**
     * The JVM name and the resolution priority follow the same pattern as the lower arities; the
     * body receives all six values.
     */
    @LowPriorityInOverloadResolution
    @JvmName("static6")
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, R : Any?> static6(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed6<Unit, P1, P2, P3, P4, P5, P6, R>, P1, P2, P3, P4, P5, P6) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed6<Unit, P1, P2, P3, P4, P5, P6, R>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6 -> body(scope, p1, p2, p3, p4, p5, p6) }

    /**
     * This form follows delegation1 to delegation5, widened to six forwarded values, with Unit as
     * both the scope's first type argument and its result.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, R : Any?> delegation6(selected: Delegation6<P1, P2, P3, P4, P5, P6, R>, crossinline body: (Proceed6<Unit, P1, P2, P3, P4, P5, P6, Unit>, P1, P2, P3, P4, P5, P6) -> Unit): Last<Unit> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed6<Unit, P1, P2, P3, P4, P5, P6, Unit>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6 -> body(scope, p1, p2, p3, p4, p5, p6) }

    /**
     * The scope is a Proceed6 whose first and last type arguments are K, matching the Last<K>
     * returned.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?> init6(selected: Init6<P1, P2, P3, P4, P5, P6>, crossinline body: (Proceed6<K, P1, P2, P3, P4, P5, P6, K>, P1, P2, P3, P4, P5, P6) -> K): Last<K> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed6<K, P1, P2, P3, P4, P5, P6, K>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6 -> body(scope, p1, p2, p3, p4, p5, p6) }

    /**
     * As with the other selects from arity two up, every type argument must be written because P2
     * to P6 appear nowhere else.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, R : Any?> select6(member: KFunction<R>, ordinal: Int = -1): Selection<P1, R> =
        Selection(OnClass(owner, member, ordinal))

    /**
     * No ordinal is accepted; OnClass always receives -1 here.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?> selectInit6(selected: Init6<P1, P2, P3, P4, P5, P6>): Selection<K, Unit> =
        Selection(OnClass(owner, selected, -1))

    // ----- arity 7 -----

    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, P7 : Any?, R : Any?> member7(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed6<P1, P2, P3, P4, P5, P6, P7, R>, P2, P3, P4, P5, P6, P7) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed6<P1, P2, P3, P4, P5, P6, P7, R>, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, p7: P7 -> body(scope, p2, p3, p4, p5, p6, p7) }

    /**
     * Seven is the largest arity this class offers. The scope is Proceed7 with Unit first, and the
     * body receives p1 to p7.
     */
    @LowPriorityInOverloadResolution
    @JvmName("static7")
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, P7 : Any?, R : Any?> static7(member: KFunction<R>, ordinal: Int = -1, crossinline body: (Proceed7<Unit, P1, P2, P3, P4, P5, P6, P7, R>, P1, P2, P3, P4, P5, P6, P7) -> R): Last<R> =
        attach(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Proceed7<Unit, P1, P2, P3, P4, P5, P6, P7, R>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, p7: P7 -> body(scope, p1, p2, p3, p4, p5, p6, p7) }

    /**
     * The selector's R is again discarded in favour of Unit for both the scope's result and the
     * returned Last.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, P7 : Any?, R : Any?> delegation7(selected: Delegation7<P1, P2, P3, P4, P5, P6, P7, R>, crossinline body: (Proceed7<Unit, P1, P2, P3, P4, P5, P6, P7, Unit>, P1, P2, P3, P4, P5, P6, P7) -> Unit): Last<Unit> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed7<Unit, P1, P2, P3, P4, P5, P6, P7, Unit>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, p7: P7 -> body(scope, p1, p2, p3, p4, p5, p6, p7) }

    /**
     * The body receives a Proceed7<K, ..., K> plus seven values and must return a K.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, P7 : Any?> init7(selected: Init7<P1, P2, P3, P4, P5, P6, P7>, crossinline body: (Proceed7<K, P1, P2, P3, P4, P5, P6, P7, K>, P1, P2, P3, P4, P5, P6, P7) -> K): Last<K> =
        attach(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Proceed7<K, P1, P2, P3, P4, P5, P6, P7, K>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, p7: P7 -> body(scope, p1, p2, p3, p4, p5, p6, p7) }

    /**
     * All eight type arguments must be supplied, since P2 to P7 cannot be inferred from the member
     * reference.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, P7 : Any?, R : Any?> select7(member: KFunction<R>, ordinal: Int = -1): Selection<P1, R> =
        Selection(OnClass(owner, member, ordinal))

    /**
     * The parameter types come from the Init7 selector and are dropped from the returned
     * Selection<K, Unit>.
     */
    public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, P7 : Any?> selectInit7(selected: Init7<P1, P2, P3, P4, P5, P6, P7>): Selection<K, Unit> =
        Selection(OnClass(owner, selected, -1))

    /**
     * Lets a weaver be applied directly to a Delegation, written as weaver(delegation). This
     * yields an untyped Selection<Unit, Unit> with ordinal -1 and attaches nothing.
     */
    public inline operator fun invoke(selected: Delegation): Selection<Unit, Unit> =
        Selection(OnClass(owner, selected, -1))
}
