package dev.marrow.weave

import kotlin.reflect.KClass

/** A semantic method boundary. */
@Target()
@Retention(AnnotationRetention.BINARY)
public annotation class Boundary(
    val value: Pointcut,
    val target: String = "",
    val type: KClass<*> = Unit::class,
    val member: String = "",
    val kind: Invocation = Invocation.STATIC,
)
