/*
 * Records where an earlier selection landed and provides the factories that describe what to bind
 * there. A Selection keeps a required parent, an optional selected element and an ordinal. Its
 * weave and inject getters wrap the selection in a NodeWeaver or a NodeInjector. The top-level
 * functions build site descriptors (Local, Condition, StaticInit) and one Delegation or Init type
 * per arity from 0 to 7. Reified forms capture each parameter's Java class and whether its type
 * argument is nullable. The forms that take a function reference leave those slots empty.
 */
package dev.marrow.weave

import kotlin.jvm.JvmName
import kotlin.reflect.KClass
import kotlin.reflect.KFunction

/**
 * A MicroMeta selection.
 * 储存着有关先前 MicroMeta 选择的关键信息。
 *
 * @param parent 父级对象。
 * @param selected 已选中的元素，可为 `null`。
 * @param ordinal 序号，默认 `-1`。
 */
class Selection<T, E>
/**
 * The constructor is internal, so code outside the module cannot call it directly. PublishedApi
 * lets public inline functions call it anyway. When only parent is given, selected stays null and
 * ordinal stays -1.
 */
@PublishedApi
internal constructor(
    @JvmField val parent: Any,
    @JvmField val selected: Any? = null,
    @JvmField val ordinal: Int = -1,
) {

    /**
     * @return 一个 [NodeWeaver] 用于绑定具体实现。
     */
    val weave: dev.marrow.weave.NodeWeaver<T, E>
        /**
         * The getter is inline and has no backing field, so it builds a new NodeWeaver around this
         * selection on every read. Two reads give two distinct objects.
         */
        inline get() = NodeWeaver(this)

    /**
     * @return 一个 [NodeInjector] 用于注入具体实现。
     */
    val inject: NodeInjector<T, E>
        /**
         * This works the same way as weave: each read wraps this selection in a new NodeInjector,
         * and nothing is cached.
         */
        inline get() = NodeInjector(this)
}

// ─── Target-site factories: local / condition / static ────────────────

public inline fun <reified V> local(name: String): Local<V> = Local(name, V::class.java)

/**
 * This is the unnamed form: it passes null as the name. The reified V supplies the Java class at
 * the call site, so local<Int>() records Int's class with no name.
 */
public inline fun <reified V> local(): Local<V> = Local(null, V::class.java)

/**
 * One Condition is made when the file's top-level properties are initialised. condition() below
 * hands out this same instance on every call, so all callers share a single object.
 */
private val CONDITION = Condition()

public fun condition(): Condition = CONDITION

/**
 * Each read of this extension property builds a new StaticInit from the receiver's Java class. For
 * example, String::class.static wraps String's Java class.
 */
public val KClass<*>.static: StaticInit get() = StaticInit(java)

// ─── Per-arity Delegation factories ───────────────────────────────────
//
// Each arity has three forms:
//   - `delegateN(ctor)` — takes the original function reference;
//     parameter classes are left unset.
//   - `delegateOfN()` — no function reference, R = Unit; records each
//     reified parameter class and whether it accepts null.
//   - `initN()` — records each reified parameter class and whether it
//     accepts null.

@JvmName("delegate0")
public inline fun <R : Any?> delegate0(ctor: KFunction<R>): Delegation0<R> = Delegation0(ctor)

/**
 * Function references cannot be reified, so delegateOf0 passes null where delegate0 passes one.
 * Its result type is fixed to Unit.
 */
@JvmName("delegateOf0")
public inline fun delegateOf0(): Delegation0<Unit> = Delegation0(null)

/**
 * With no parameters there is nothing to capture, so Init0 is built with no arguments.
 */
@JvmName("init0")
public inline fun init0(): Init0 = Init0()

/**
 * P1 is not reified here, so its class cannot be read. The slot gets null and the flag false
 * whatever P1 is; false therefore does not mean that null is refused.
 */
@JvmName("delegate1")
public inline fun <P1 : Any?, R : Any?> delegate1(ctor: KFunction<R>): Delegation1<P1, R> = Delegation1(ctor, null, false)

/**
 * For a reified P1, null is P1 is true exactly when the type argument is nullable.
 * delegateOf1<String?>() passes String's class and true, while delegateOf1<String>() passes
 * String's class and false.
 */
@JvmName("delegateOf1")
public inline fun <reified P1 : Any?> delegateOf1(): Delegation1<P1, Unit> = Delegation1(null, P1::class.java, null is P1)

/**
 * This takes the same class and nullability pair as delegateOf1 but no function reference.
 */
@JvmName("init1")
public inline fun <reified P1 : Any?> init1(): Init1<P1> = Init1(P1::class.java, null is P1)

/**
 * The arguments alternate class, flag for each parameter in order, after the reference. Here both
 * pairs stay null and false.
 */
@JvmName("delegate2")
public inline fun <P1 : Any?, P2 : Any?, R : Any?> delegate2(ctor: KFunction<R>): Delegation2<P1, P2, R> = Delegation2(ctor, null, false, null, false)

/**
 * This is the two-parameter version of delegateOf1: P1's pair comes first, then P2's.
 */
@JvmName("delegateOf2")
public inline fun <reified P1 : Any?, reified P2 : Any?> delegateOf2(): Delegation2<P1, P2, Unit> = Delegation2(null, P1::class.java, null is P1, P2::class.java, null is P2)

@JvmName("init2")
public inline fun <reified P1 : Any?, reified P2 : Any?> init2(): Init2<P1, P2> = Init2(P1::class.java, null is P1, P2::class.java, null is P2)

/**
 * The rule from delegate1 holds at every arity: a delegateN with a function reference fills all N
 * pairs with null and false.
 */
@JvmName("delegate3")
public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, R : Any?> delegate3(ctor: KFunction<R>): Delegation3<P1, P2, P3, R> = Delegation3(ctor, null, false, null, false, null, false)

@JvmName("delegateOf3")
public inline fun <reified P1 : Any?, reified P2 : Any?, reified P3 : Any?> delegateOf3(): Delegation3<P1, P2, P3, Unit> = Delegation3(null, P1::class.java, null is P1, P2::class.java, null is P2, P3::class.java, null is P3)

@JvmName("init3")
public inline fun <reified P1 : Any?, reified P2 : Any?, reified P3 : Any?> init3(): Init3<P1, P2, P3> = Init3(P1::class.java, null is P1, P2::class.java, null is P2, P3::class.java, null is P3)

@JvmName("delegate4")
public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, R : Any?> delegate4(ctor: KFunction<R>): Delegation4<P1, P2, P3, P4, R> = Delegation4(ctor, null, false, null, false, null, false, null, false)

/**
 * The pair order always follows the type parameter order. Swapping P2 and P3 at the call site
 * swaps their recorded classes and flags.
 */
@JvmName("delegateOf4")
public inline fun <reified P1 : Any?, reified P2 : Any?, reified P3 : Any?, reified P4 : Any?> delegateOf4(): Delegation4<P1, P2, P3, P4, Unit> = Delegation4(null, P1::class.java, null is P1, P2::class.java, null is P2, P3::class.java, null is P3, P4::class.java, null is P4)

@JvmName("init4")
public inline fun <reified P1 : Any?, reified P2 : Any?, reified P3 : Any?, reified P4 : Any?> init4(): Init4<P1, P2, P3, P4> = Init4(P1::class.java, null is P1, P2::class.java, null is P2, P3::class.java, null is P3, P4::class.java, null is P4)

@JvmName("delegate5")
public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, R : Any?> delegate5(ctor: KFunction<R>): Delegation5<P1, P2, P3, P4, P5, R> = Delegation5(ctor, null, false, null, false, null, false, null, false, null, false)

@JvmName("delegateOf5")
public inline fun <reified P1 : Any?, reified P2 : Any?, reified P3 : Any?, reified P4 : Any?, reified P5 : Any?> delegateOf5(): Delegation5<P1, P2, P3, P4, P5, Unit> = Delegation5(null, P1::class.java, null is P1, P2::class.java, null is P2, P3::class.java, null is P3, P4::class.java, null is P4, P5::class.java, null is P5)

@JvmName("init5")
public inline fun <reified P1 : Any?, reified P2 : Any?, reified P3 : Any?, reified P4 : Any?, reified P5 : Any?> init5(): Init5<P1, P2, P3, P4, P5> = Init5(P1::class.java, null is P1, P2::class.java, null is P2, P3::class.java, null is P3, P4::class.java, null is P4, P5::class.java, null is P5)

/**
 * Here the reference is followed by six null and false pairs, which gives thirteen constructor
 * arguments.
 */
@JvmName("delegate6")
public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, R : Any?> delegate6(ctor: KFunction<R>): Delegation6<P1, P2, P3, P4, P5, P6, R> = Delegation6(ctor, null, false, null, false, null, false, null, false, null, false, null, false)

@JvmName("delegateOf6")
public inline fun <reified P1 : Any?, reified P2 : Any?, reified P3 : Any?, reified P4 : Any?, reified P5 : Any?, reified P6 : Any?> delegateOf6(): Delegation6<P1, P2, P3, P4, P5, P6, Unit> = Delegation6(null, P1::class.java, null is P1, P2::class.java, null is P2, P3::class.java, null is P3, P4::class.java, null is P4, P5::class.java, null is P5, P6::class.java, null is P6)

@JvmName("init6")
public inline fun <reified P1 : Any?, reified P2 : Any?, reified P3 : Any?, reified P4 : Any?, reified P5 : Any?, reified P6 : Any?> init6(): Init6<P1, P2, P3, P4, P5, P6> = Init6(P1::class.java, null is P1, P2::class.java, null is P2, P3::class.java, null is P3, P4::class.java, null is P4, P5::class.java, null is P5, P6::class.java, null is P6)

/**
 * Seven is the highest arity shown. A function with more parameters has no matching delegate
 * factory here.
 */
@JvmName("delegate7")
public inline fun <P1 : Any?, P2 : Any?, P3 : Any?, P4 : Any?, P5 : Any?, P6 : Any?, P7 : Any?, R : Any?> delegate7(ctor: KFunction<R>): Delegation7<P1, P2, P3, P4, P5, P6, P7, R> = Delegation7(ctor, null, false, null, false, null, false, null, false, null, false, null, false, null, false)

@JvmName("delegateOf7")
public inline fun <reified P1 : Any?, reified P2 : Any?, reified P3 : Any?, reified P4 : Any?, reified P5 : Any?, reified P6 : Any?, reified P7 : Any?> delegateOf7(): Delegation7<P1, P2, P3, P4, P5, P6, P7, Unit> = Delegation7(null, P1::class.java, null is P1, P2::class.java, null is P2, P3::class.java, null is P3, P4::class.java, null is P4, P5::class.java, null is P5, P6::class.java, null is P6, P7::class.java, null is P7)

/**
 * This is the seven-parameter Init. It takes fourteen arguments: a class and a nullability flag
 * for each of P1 to P7, in order.
 */
@JvmName("init7")
public inline fun <reified P1 : Any?, reified P2 : Any?, reified P3 : Any?, reified P4 : Any?, reified P5 : Any?, reified P6 : Any?, reified P7 : Any?> init7(): Init7<P1, P2, P3, P4, P5, P6, P7> = Init7(P1::class.java, null is P1, P2::class.java, null is P2, P3::class.java, null is P3, P4::class.java, null is P4, P5::class.java, null is P5, P6::class.java, null is P6, P7::class.java, null is P7)
