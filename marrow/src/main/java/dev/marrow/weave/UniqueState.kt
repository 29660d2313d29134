package dev.marrow.weave

/** Binds a public static final PatchState field to weak identity sidecar state. */
@MustBeDocumented
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.BINARY)
public annotation class UniqueState(public val id: String)
