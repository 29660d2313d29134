package dev.marrow.weave.engine.sites

/**
 * A decoded lambda bridge: the functional interface class, its method descriptor, the
 * implementation it points to, and its encoded form.
 */
class BridgeDescription(
    val className: String,
    val methodDescriptor: String,
    val implOwner: String,
    val implName: String,
    val implDescriptor: String,
    val implKind: String,
    val encoded: String,
)
