package dev.marrow.weave

/** Marks a handler parameter that receives a local; [ordinal] selects which. */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.VALUE_PARAMETER)
public annotation class Local(val ordinal: Int = 0)
