package dev.marrow.weave

/**
 * The bit kinds match exact patterns, so 0.0 and -0.0 differ.
 */
public enum class ConstantKind {
    INT,
    LONG,

    /** Exact IEEE-754 single-precision bits. */
    FLOAT_BITS,

    /** Exact IEEE-754 double-precision bits. */
    DOUBLE_BITS,
    STRING,
    CLASS,
    METHOD_TYPE,
    METHOD_HANDLE,
}
