package dev.marrow.weave

import kotlin.reflect.KClass

/**
 * An injection point: the [Pointcut] at which a patch's call is placed in the
 * target method, with optional matchers narrowing which site it anchors to.
 */
@Target()
@Retention(AnnotationRetention.BINARY)
public annotation class At(
    val value: Pointcut,
    val target: String = "",
    val type: KClass<*> = Unit::class,
    val member: String = "",
    val kind: Invocation = Invocation.STATIC,
    val shift: Shift = Shift.BEFORE,
    val by: Int = 0,
    val ordinal: Int = -1,
    val opcode: Int = -1,
    val ldc: Array<String> = [],
    val fuzz: Int = 0,
    val skip: IntArray = [],
    val cardinality: Int = 1,
    val window: Array<Window> = [],
)
