package dev.marrow.weave

/** A semantic constant a patch matches. */
@Target()
@Retention(AnnotationRetention.BINARY)
public annotation class Constant(
    val kind: ConstantKind,
    val value: String = "",
    val handleKind: MethodHandleKind = MethodHandleKind.NONE,
    val owner: String = "",
    val name: String = "",
    val descriptor: String = "",
    val isInterface: Boolean = false,
    val expandZeroConditions: Boolean = false,
    val cardinality: Int = 1,
    val ordinal: Int = -1,
    val window: Array<Window> = [],
)
