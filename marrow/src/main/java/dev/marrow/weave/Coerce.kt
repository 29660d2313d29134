package dev.marrow.weave

/** Requests numeric widening for one primitive handler parameter. */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.VALUE_PARAMETER)
public annotation class Coerce
