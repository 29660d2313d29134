package dev.marrow.weave.engine.sites

public enum class AccessKind {
    // members: looked up on the owner by name and descriptor
    GET_FIELD, PUT_FIELD, GET_STATIC, PUT_STATIC, VIRTUAL, STATIC, SPECIAL, CONSTRUCTOR,
    // class operations: the descriptor names the class
    CAST, INSTANCE_OF, CLASS_LITERAL,
    /** A new array; the site passes one size per dimension. */
    NEW_ARRAY,
    /** An instance of a defined bridge class, described by the bridge. */
    SAM_BRIDGE;

    /**
     * Relies on declaration order: every member kind precedes CONSTRUCTOR, and binding compares
     * against PUT_STATIC.
     */
    public val member: Boolean get() = this <= CONSTRUCTOR
}
