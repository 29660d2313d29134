package dev.marrow.weave

import kotlin.reflect.KClass

/** Rewrites one argument at an injected call site. */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
public annotation class ModifyArg(
    val id: String = "",
    /** Name of the single target method. */
    val method: String = "",
    val at: At = At(Pointcut.HEAD),
    val index: Int,
    val methods: Array<String> = [],
    val ats: Array<At> = [],
    val owner: KClass<*> = Unit::class,
    val ownerName: String = "",
    val cardinality: Int = 1,
    val after: Array<String> = [],
    val optional: Boolean = false,
    val behavior: PatchBehavior = PatchBehavior.STRICT,
)
