package dev.marrow.weave

import kotlin.PublishedApi

// Shared exit signal for Unit-returning nodes; it carries no value,
// so one instance serves every exit.
private val VOID_EXIT = WeaveExit(Unit)

/** Leaves the node body early by throwing the shared exit signal. */
public fun <T> NodeScope<T, Unit>.exit(): Nothing = throw VOID_EXIT

@PublishedApi
// Applies the declarations inside a patching frame for the scope's current
// target, runs the call, and closes the frame afterwards.
internal fun <T, E, R> nested(scope: Scope<T, E>, declarations: (Selection<T, E>).() -> Unit, run: () -> R): R {
    // The frame is entered before the declarations run, so their effects stay within it.
    val frame = Patching.current.enter(scope.current())
    try {
        declarations(Selection(scope.current()))
        return run()
    } finally {
        // Closes even when the declarations or run throw, including an exit signal.
        frame.close()
    }
}

// Copies the incoming arguments, with the leading positions replaced by the given values.
public fun replacing(incoming: Array<out Any?>, vararg values: Any?): Array<Any?> {
    // Keeps the original size. For example, incoming [a, b, c] with values (x) gives [x, b, c].
    val all: Array<Any?> = arrayOf(*incoming)
    // More values than incoming elements throws IndexOutOfBoundsException.
    values.copyInto(all)
    return all
}
