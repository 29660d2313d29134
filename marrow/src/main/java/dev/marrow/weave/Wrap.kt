/*
 * Declares a wrap patch on a function: target methods and pointcuts, singly or as arrays, a
 * proceed name, constants, an exactlyOnce flag, owner, a cardinality defaulting to 1, ordering
 * ids, optionality and behavior, kept only in class files.
 */
package dev.marrow.weave

import kotlin.reflect.KClass

@MustBeDocumented
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
public annotation class Wrap(
    public val id: String = "",
    public val method: String = "",
    public val at: At = At(Pointcut.HEAD),
    public val proceed: String = "",
    public val methods: Array<String> = [],
    public val ats: Array<At> = [],
    public val constant: Array<Constant> = [],
    public val exactlyOnce: Boolean = false,
    public val owner: KClass<*> = Unit::class,
    public val ownerName: String = "",
    public val cardinality: Int = 1,
    public val after: Array<String> = [],
    public val optional: Boolean = false,
    public val behavior: PatchBehavior = PatchBehavior.STRICT,
)
