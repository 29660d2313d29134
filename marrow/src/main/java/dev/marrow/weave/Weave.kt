package dev.marrow.weave

import kotlin.reflect.KClass
import kotlin.reflect.KFunction

/**
 * Weave the method a reference names. One overload per arity, told apart on the JVM by [JvmName].
 */
@JvmName("weaveReference0")
public inline fun <R> KFunction<R>.weave(): ReferenceWeaver0<R> = ReferenceWeaver0(Selection(this))

/**
 * Every overload erases to the same JVM signature, so each needs its own JvmName. The parameter
 * types cannot be inferred from the receiver, so callers must write all type arguments, as in
 * `weave<Int, String, Unit>()`.
 */
@JvmName("weaveReference1")
public inline fun <P1, R> KFunction<R>.weave(): ReferenceWeaver1<P1, R> = ReferenceWeaver1(Selection(this))

@JvmName("weaveReference2")
public inline fun <P1, P2, R> KFunction<R>.weave(): ReferenceWeaver2<P1, P2, R> = ReferenceWeaver2(Selection(this))

@JvmName("weaveReference3")
public inline fun <P1, P2, P3, R> KFunction<R>.weave(): ReferenceWeaver3<P1, P2, P3, R> = ReferenceWeaver3(Selection(this))

@JvmName("weaveReference4")
public inline fun <P1, P2, P3, P4, R> KFunction<R>.weave(): ReferenceWeaver4<P1, P2, P3, P4, R> = ReferenceWeaver4(Selection(this))

@JvmName("weaveReference5")
public inline fun <P1, P2, P3, P4, P5, R> KFunction<R>.weave(): ReferenceWeaver5<P1, P2, P3, P4, P5, R> = ReferenceWeaver5(Selection(this))

@JvmName("weaveReference6")
public inline fun <P1, P2, P3, P4, P5, P6, R> KFunction<R>.weave(): ReferenceWeaver6<P1, P2, P3, P4, P5, P6, R> = ReferenceWeaver6(Selection(this))

@JvmName("weaveReference7")
public inline fun <P1, P2, P3, P4, P5, P6, P7, R> KFunction<R>.weave(): ReferenceWeaver7<P1, P2, P3, P4, P5, P6, P7, R> = ReferenceWeaver7(Selection(this))

/** The static initializer, via the object property. */
public inline val StaticInit.weave: ReferenceWeaver0<Unit> get() = ReferenceWeaver0(Selection(this))

/**
 * Inject into the method a reference names. One overload per arity, told apart on the JVM by [JvmName].
 */
@JvmName("injectReference0")
public inline fun <R> KFunction<R>.inject(): ReferenceInjector0<R> = ReferenceInjector0(Selection(this))

/**
 * Same clash as the weave overloads: every one erases to inject(KFunction), so JvmName keeps them
 * apart. Callers must supply P1 onward and R explicitly, since only R appears in the receiver.
 */
@JvmName("injectReference1")
public inline fun <P1, R> KFunction<R>.inject(): ReferenceInjector1<P1, R> = ReferenceInjector1(Selection(this))

@JvmName("injectReference2")
public inline fun <P1, P2, R> KFunction<R>.inject(): ReferenceInjector2<P1, P2, R> = ReferenceInjector2(Selection(this))

@JvmName("injectReference3")
public inline fun <P1, P2, P3, R> KFunction<R>.inject(): ReferenceInjector3<P1, P2, P3, R> = ReferenceInjector3(Selection(this))

@JvmName("injectReference4")
public inline fun <P1, P2, P3, P4, R> KFunction<R>.inject(): ReferenceInjector4<P1, P2, P3, P4, R> = ReferenceInjector4(Selection(this))

@JvmName("injectReference5")
public inline fun <P1, P2, P3, P4, P5, R> KFunction<R>.inject(): ReferenceInjector5<P1, P2, P3, P4, P5, R> = ReferenceInjector5(Selection(this))

@JvmName("injectReference6")
public inline fun <P1, P2, P3, P4, P5, P6, R> KFunction<R>.inject(): ReferenceInjector6<P1, P2, P3, P4, P5, P6, R> = ReferenceInjector6(Selection(this))

@JvmName("injectReference7")
public inline fun <P1, P2, P3, P4, P5, P6, P7, R> KFunction<R>.inject(): ReferenceInjector7<P1, P2, P3, P4, P5, P6, P7, R> = ReferenceInjector7(Selection(this))

/** The static initializer, via the object property. */
public inline val StaticInit.inject: ReferenceInjector0<Unit> get() = ReferenceInjector0(Selection(this))

/** Weave the whole class. */
public inline val <K : Any> KClass<K>.weave: ClassWeaver<K> get() = ClassWeaver(this)

/** Inject into the whole class. */
public inline val <K : Any> KClass<K>.inject: ClassInjector<K> get() = ClassInjector(this)

/** Weave this instance's type. */
public inline val <T : Any> T.weave: InstanceWeaver<T> get() = InstanceWeaver(this)

/** Inject into this instance's type. */
public inline val <T : Any> T.inject: InstanceInjector<T> get() = InstanceInjector(this)
