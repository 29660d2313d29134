package dev.marrow.weave.engine.sites

import kotlin.jvm.JvmStatic

/**
 * The per-thread stack of in-flight frames. [body] answers the innermost body bound to an origin.
 */
object Frames {
    /**
     * Each thread has its own stack, so frames pushed on one thread are never visible on another.
     */
    private val STACK = ThreadLocal.withInitial { ArrayDeque<Frame>() }

    fun push(frame: Frame) {
        STACK.get().addLast(frame)
    }

    fun pop() {
        // Popping an empty stack does nothing instead of throwing.
        STACK.get().removeLastOrNull()
    }

    /** Drop one frame from wherever it sits in the stack. */
    fun remove(frame: Frame) {
        STACK.get().remove(frame)
    }

    /** The innermost frame, or null when the stack is empty. */
    fun top(): Frame? = STACK.get().lastOrNull()

    /** The frames in flight, bottom to top. */
    fun snapshot(): List<Frame> {
        val stack = STACK.get()
        // Returns a copy, so later pushes and pops do not change it.
        return if (stack.isEmpty()) emptyList() else stack.toList()
    }

    /** The innermost body bound to [origin], or null. */
    @JvmStatic
    fun body(origin: String): Any? {
        val stack = STACK.get()
        // Searches top-down, so an inner binding for an origin shadows outer ones.
        for (i in stack.indices.reversed()) found(stack[i], origin)?.let { return it }
        return null
    }

    /** [body]'s search of one frame: its own bodies, then its captured frames, innermost first. */
    private fun found(frame: Frame, origin: String): Any? {
        frame.bodies?.get(origin)?.let { return it }
        val captured = frame.captured ?: return null
        for (i in captured.indices.reversed()) found(captured[i], origin)?.let { return it }
        return null
    }
}
