package dev.marrow.weave

import kotlin.reflect.KClass

/** Marks the handler method of an injection into a target method. */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
public annotation class Inject(
    val id: String = "",
    /** Name of the single target method. */
    val method: String = "",
    val at: At = At(Pointcut.HEAD),
    /** Further method names to weave the same handler onto. */
    val methods: Array<String> = [],
    val ats: Array<At> = [],
    val constant: Array<Constant> = [],
    /** Explicit owner of the target; [ownerName] gives it by name instead. */
    val owner: KClass<*> = Unit::class, val ownerName: String = "",

    val cardinality: Int = 1,

    val after: Array<String> = [], val optional: Boolean = false, val behavior: PatchBehavior = PatchBehavior.STRICT,
)
