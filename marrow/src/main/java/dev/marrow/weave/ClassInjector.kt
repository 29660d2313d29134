/*
 * Turns a target on the class held in owner into a Selection and hands it to attach together with
 * a typed callback. Each invoke overload builds an OnClass from owner, the chosen KFunction or
 * Delegation/Init handle and an ordinal. It then adapts the caller's receiver lambda into a plain
 * lambda that takes the Injection scope first and the remaining parameters after it. Four families
 * exist: plain functions, members whose first parameter rides in the scope, Delegation handles and
 * Init handles. The Suppress lets the file use the stdlib-internal LowPriorityInOverloadResolution
 * annotation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.marrow.weave

import kotlin.internal.LowPriorityInOverloadResolution
import kotlin.reflect.KClass
import kotlin.reflect.KFunction

class ClassInjector<K : Any> @PublishedApi internal constructor(
    @PublishedApi internal val owner: KClass<K>,
) {
    /**
     * Every overload needs its own JvmName because generics erase. This one and member1 both
     * become (KFunction, int, Function1) on the JVM, and static1 and member2 both become
     * (KFunction, int, Function2), so the default names would clash.
     */
    @JvmName("static0")
    inline operator fun <R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<Unit, R>.() -> Unit) {
        // The Selection is typed Any?, Any?, so the only typed view of the target is the adapter's
        // declared parameter types. The adapter just runs body with scope as its receiver, and the
        // default ordinal of -1 reaches OnClass unchanged.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<Unit, R> -> scope.body() }
    }

    /**
     * Delegation scopes are Injection<Unit, Unit> whatever R the handle carries. No ordinal
     * parameter is offered, so OnClass always gets -1.
     */
    @JvmName("delegation0")
    inline operator fun <R> invoke(selected: Delegation0<R>, noinline body: Injection<Unit, Unit>.() -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<Unit, Unit> -> scope.body() }
    }

    /**
     * Init scopes take K, the owner's type, as their first type argument and Unit as their result,
     * so an init body sees a scope typed by the owner class with no result type.
     */
    @JvmName("init0")
    inline operator fun invoke(selected: Init0, noinline body: Injection<K, Unit>.() -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<K, Unit> -> scope.body() }
    }

    // Member overloads carry the first parameter in the injection scope instead of as a lambda argument.
    @JvmName("member1")
    inline operator fun <P1, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<P1, R>.() -> Unit) {
        // body is noinline because it is captured inside the adapter lambda handed to attach
        // rather than called directly in this inline function.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<P1, R> -> scope.body() }
    }

    // Static overloads yield to the member overload of the same shape when both would apply.
    @LowPriorityInOverloadResolution
    @JvmName("static1")
    inline operator fun <P1, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<Unit, R>.(P1) -> Unit) {
        // Here P1 is a lambda argument rather than part of the scope. The adapter receives (scope,
        // p1) and forwards p1, while the scope's first type argument stays Unit.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<Unit, R>, p1: P1 -> scope.body(p1) }
    }

    @JvmName("delegation1")
    inline operator fun <P1, R> invoke(selected: Delegation1<P1, R>, noinline body: Injection<Unit, Unit>.(P1) -> Unit) {
        // The Delegation1 handle fixes P1, so the lambda's argument type must match the handle's
        // first type argument.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<Unit, Unit>, p1: P1 -> scope.body(p1) }
    }

    /**
     * The init adapter forwards p1 unchanged. Unlike the member forms, no parameter moves into the
     * scope, whose first slot is already taken by K.
     */
    @JvmName("init1")
    inline operator fun <P1> invoke(selected: Init1<P1>, noinline body: Injection<K, Unit>.(P1) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<K, Unit>, p1: P1 -> scope.body(p1) }
    }

    @JvmName("member2")
    inline operator fun <P1, P2, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<P1, R>.(P2) -> Unit) {
        // Worked example: with P1 = Foo and P2 = String the body is Injection<Foo, R>.(String) ->
        // Unit. attach's callback is then called as (scope, p2) and runs scope.body(p2).
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<P1, R>, p2: P2 -> scope.body(p2) }
    }

    /**
     * This static form has the same lambda shape as member3, a receiver plus two arguments. The
     * compiler can only tell them apart by Unit versus P1 in the scope type, so this annotation
     * picks member3 when both fit.
     */
    @LowPriorityInOverloadResolution
    @JvmName("static2")
    inline operator fun <P1, P2, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<Unit, R>.(P1, P2) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<Unit, R>, p1: P1, p2: P2 -> scope.body(p1, p2) }
    }

    @JvmName("delegation2")
    inline operator fun <P1, P2, R> invoke(selected: Delegation2<P1, P2, R>, noinline body: Injection<Unit, Unit>.(P1, P2) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<Unit, Unit>, p1: P1, p2: P2 -> scope.body(p1, p2) }
    }

    @JvmName("init2")
    inline operator fun <P1, P2> invoke(selected: Init2<P1, P2>, noinline body: Injection<K, Unit>.(P1, P2) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<K, Unit>, p1: P1, p2: P2 -> scope.body(p1, p2) }
    }

    @JvmName("member3")
    inline operator fun <P1, P2, P3, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<P1, R>.(P2, P3) -> Unit) {
        // The lambda's arguments start at P2 because P1 is only the scope's first type argument.
        // For P1 = Foo, P2 = Int, P3 = Long, a body (Int, Long) is called as scope.body(p2, p3).
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<P1, R>, p2: P2, p3: P3 -> scope.body(p2, p3) }
    }

    @LowPriorityInOverloadResolution
    @JvmName("static3")
    inline operator fun <P1, P2, P3, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<Unit, R>.(P1, P2, P3) -> Unit) {
        // The adapter forwards p1 to p3 in declaration order, so the lambda's argument order must
        // match the target's parameter order.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<Unit, R>, p1: P1, p2: P2, p3: P3 -> scope.body(p1, p2, p3) }
    }

    @JvmName("delegation3")
    inline operator fun <P1, P2, P3, R> invoke(selected: Delegation3<P1, P2, P3, R>, noinline body: Injection<Unit, Unit>.(P1, P2, P3) -> Unit) {
        // Arguments pass straight through in order; the handle's R is not visible to the body,
        // whose scope result type is Unit.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<Unit, Unit>, p1: P1, p2: P2, p3: P3 -> scope.body(p1, p2, p3) }
    }

    @JvmName("init3")
    inline operator fun <P1, P2, P3> invoke(selected: Init3<P1, P2, P3>, noinline body: Injection<K, Unit>.(P1, P2, P3) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<K, Unit>, p1: P1, p2: P2, p3: P3 -> scope.body(p1, p2, p3) }
    }

    @JvmName("member4")
    inline operator fun <P1, P2, P3, P4, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<P1, R>.(P2, P3, P4) -> Unit) {
        // Same member shape as member2 and member3: P1 is dropped from the argument list, and the
        // adapter takes scope plus three arguments.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<P1, R>, p2: P2, p3: P3, p4: P4 -> scope.body(p2, p3, p4) }
    }

    @LowPriorityInOverloadResolution
    @JvmName("static4")
    inline operator fun <P1, P2, P3, P4, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<Unit, R>.(P1, P2, P3, P4) -> Unit) {
        // All four parameters arrive as lambda arguments and the scope stays Injection<Unit, R>,
        // so R from the KFunction is kept.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<Unit, R>, p1: P1, p2: P2, p3: P3, p4: P4 -> scope.body(p1, p2, p3, p4) }
    }

    @JvmName("delegation4")
    inline operator fun <P1, P2, P3, P4, R> invoke(selected: Delegation4<P1, P2, P3, P4, R>, noinline body: Injection<Unit, Unit>.(P1, P2, P3, P4) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<Unit, Unit>, p1: P1, p2: P2, p3: P3, p4: P4 -> scope.body(p1, p2, p3, p4) }
    }

    @JvmName("init4")
    inline operator fun <P1, P2, P3, P4> invoke(selected: Init4<P1, P2, P3, P4>, noinline body: Injection<K, Unit>.(P1, P2, P3, P4) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<K, Unit>, p1: P1, p2: P2, p3: P3, p4: P4 -> scope.body(p1, p2, p3, p4) }
    }

    @JvmName("member5")
    inline operator fun <P1, P2, P3, P4, P5, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<P1, R>.(P2, P3, P4, P5) -> Unit) {
        // The member forms top out here plus member6 and member7. P1 always sits in the scope, so
        // member7 takes at most six lambda arguments.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<P1, R>, p2: P2, p3: P3, p4: P4, p5: P5 -> scope.body(p2, p3, p4, p5) }
    }

    @LowPriorityInOverloadResolution
    @JvmName("static5")
    inline operator fun <P1, P2, P3, P4, P5, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<Unit, R>.(P1, P2, P3, P4, P5) -> Unit) {
        // The ordinal defaults to -1 as in every KFunction overload. A caller passes another value
        // to pick a specific OnClass target.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<Unit, R>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5 -> scope.body(p1, p2, p3, p4, p5) }
    }

    @JvmName("delegation5")
    inline operator fun <P1, P2, P3, P4, P5, R> invoke(selected: Delegation5<P1, P2, P3, P4, P5, R>, noinline body: Injection<Unit, Unit>.(P1, P2, P3, P4, P5) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<Unit, Unit>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5 -> scope.body(p1, p2, p3, p4, p5) }
    }

    @JvmName("init5")
    inline operator fun <P1, P2, P3, P4, P5> invoke(selected: Init5<P1, P2, P3, P4, P5>, noinline body: Injection<K, Unit>.(P1, P2, P3, P4, P5) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<K, Unit>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5 -> scope.body(p1, p2, p3, p4, p5) }
    }

    @JvmName("member6")
    inline operator fun <P1, P2, P3, P4, P5, P6, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<P1, R>.(P2, P3, P4, P5, P6) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<P1, R>, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6 -> scope.body(p2, p3, p4, p5, p6) }
    }

    @LowPriorityInOverloadResolution
    @JvmName("static6")
    inline operator fun <P1, P2, P3, P4, P5, P6, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<Unit, R>.(P1, P2, P3, P4, P5, P6) -> Unit) {
        // static6 shares its lambda shape with member7, six arguments after the receiver, and is
        // the lower-priority choice when both apply.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<Unit, R>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6 -> scope.body(p1, p2, p3, p4, p5, p6) }
    }

    @JvmName("delegation6")
    inline operator fun <P1, P2, P3, P4, P5, P6, R> invoke(selected: Delegation6<P1, P2, P3, P4, P5, P6, R>, noinline body: Injection<Unit, Unit>.(P1, P2, P3, P4, P5, P6) -> Unit) {
        // Even at six parameters the delegation scope stays Injection<Unit, Unit>.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<Unit, Unit>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6 -> scope.body(p1, p2, p3, p4, p5, p6) }
    }

    @JvmName("init6")
    inline operator fun <P1, P2, P3, P4, P5, P6> invoke(selected: Init6<P1, P2, P3, P4, P5, P6>, noinline body: Injection<K, Unit>.(P1, P2, P3, P4, P5, P6) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<K, Unit>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6 -> scope.body(p1, p2, p3, p4, p5, p6) }
    }

    @JvmName("member7")
    inline operator fun <P1, P2, P3, P4, P5, P6, P7, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<P1, R>.(P2, P3, P4, P5, P6, P7) -> Unit) {
        // Largest member form: seven target parameters in total, one in the scope type and six as
        // lambda arguments.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<P1, R>, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, p7: P7 -> scope.body(p2, p3, p4, p5, p6, p7) }
    }

    @LowPriorityInOverloadResolution
    @JvmName("static7")
    inline operator fun <P1, P2, P3, P4, P5, P6, P7, R> invoke(member: KFunction<R>, ordinal: Int = -1, noinline body: Injection<Unit, R>.(P1, P2, P3, P4, P5, P6, P7) -> Unit) {
        // Static, delegation and init forms stop at seven lambda arguments. A body lambda with
        // more has no overload here.
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, member, ordinal))) { scope: Injection<Unit, R>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, p7: P7 -> scope.body(p1, p2, p3, p4, p5, p6, p7) }
    }

    @JvmName("delegation7")
    inline operator fun <P1, P2, P3, P4, P5, P6, P7, R> invoke(selected: Delegation7<P1, P2, P3, P4, P5, P6, P7, R>, noinline body: Injection<Unit, Unit>.(P1, P2, P3, P4, P5, P6, P7) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<Unit, Unit>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, p7: P7 -> scope.body(p1, p2, p3, p4, p5, p6, p7) }
    }

    /**
     * Largest init form: seven arguments forwarded in order, with the scope typed Injection<K,
     * Unit> like every other init overload.
     */
    @JvmName("init7")
    inline operator fun <P1, P2, P3, P4, P5, P6, P7> invoke(selected: Init7<P1, P2, P3, P4, P5, P6, P7>, noinline body: Injection<K, Unit>.(P1, P2, P3, P4, P5, P6, P7) -> Unit) {
        attach<Unit>(Selection<Any?, Any?>(OnClass(owner, selected, -1))) { scope: Injection<K, Unit>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, p7: P7 -> scope.body(p1, p2, p3, p4, p5, p6, p7) }
    }
}
