package dev.marrow.weave

import kotlin.reflect.KClass

/**
 * Rewrites the return value of the target, at [Pointcut.RETURN] by default.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
public annotation class ModifyReturnValue(
    public val id: String = "",
    public val method: String = "",
    public val at: At = At(Pointcut.RETURN),
    public val methods: Array<String> = [],
    public val owner: KClass<*> = Unit::class,
    public val ownerName: String = "",
    public val cardinality: Int = 1,
    public val after: Array<String> = [],
    public val optional: Boolean = false,
    public val behavior: PatchBehavior = PatchBehavior.STRICT,
)
