package dev.marrow.weave

import kotlin.reflect.KClass

/**
 * Replaces the value produced by an expression in the target method.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
public annotation class ModifyExpressionValue(
    public val id: String = "",
    public val method: String = "",
    public val at: At = At(Pointcut.HEAD),
    public val methods: Array<String> = [],
    public val ats: Array<At> = [],
    public val constant: Array<Constant> = [],
    public val owner: KClass<*> = Unit::class,
    public val ownerName: String = "",
    public val cardinality: Int = 1,
    public val after: Array<String> = [],
    public val optional: Boolean = false,
    public val behavior: PatchBehavior = PatchBehavior.STRICT,
)
