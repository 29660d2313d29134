/*
 * Tags a value parameter with a required id, kept only in bytecode.
 */
package dev.marrow.weave

@MustBeDocumented
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.BINARY)
public annotation class Share(public val id: String)
