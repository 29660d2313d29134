/*
 * Marks a class or file with an owner, given as a class or a name, kept in class files but not
 * visible to reflection.
 */
package dev.marrow.weave

import kotlin.reflect.KClass

@MustBeDocumented
@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
@Retention(AnnotationRetention.BINARY)
public annotation class Weave(
    public val owner: KClass<*> = Unit::class,
    public val ownerName: String = "",
)
