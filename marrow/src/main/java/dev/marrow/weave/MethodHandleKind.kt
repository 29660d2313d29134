/*
 * The nine JVM method handle reference kinds, plus NONE, the default handleKind in Constant.
 */
package dev.marrow.weave

public enum class MethodHandleKind {
    NONE,
    GET_FIELD,
    GET_STATIC,
    PUT_FIELD,
    PUT_STATIC,
    INVOKE_VIRTUAL,
    INVOKE_STATIC,
    INVOKE_SPECIAL,
    NEW_INVOKE_SPECIAL,
    INVOKE_INTERFACE,
}
