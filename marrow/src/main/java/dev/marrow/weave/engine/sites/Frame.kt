package dev.marrow.weave.engine.sites

/**
 * One frame of a stack of in-flight calls: its [scope], the [bodies] bound by origin, its [captures],
 * the [self] of the instance the call ran on, and the [captured] frames it carries with it.
 */
class Frame(
    val scope: Any? = null,
    val bodies: HashMap<String, Any>? = null,
    val captures: Array<Any?>? = null,
    val self: Any? = null,
    val captured: List<Frame>? = null,
)
