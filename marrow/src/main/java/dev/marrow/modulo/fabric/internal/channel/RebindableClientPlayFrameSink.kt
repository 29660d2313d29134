/*
 * Buffers outgoing PLAY frames until a sender is bound, then forwards each frame to the sender
 * that holds the current listener token. Every state change happens under one lock. Binding with a
 * token first drains the queued frames in order and then marks that token Bound. Suspending keeps
 * the token but routes later frames back into the queue, and any token may bind next. An exception
 * from a sender moves the transport to Terminal, and later send or bind calls rethrow the stored
 * failure until a disconnect with the matching token, or close, sets it Closed.
 */
package dev.marrow.modulo.fabric.internal.channel

internal class RebindableClientPlayFrameSink(
    private val queueWhileUnbound: Boolean = true,
    private val terminalFailure: (Throwable) -> Unit,
) : ClientPlayFrameSink, AutoCloseable {
    private val lock = Any()
    private val queued = ArrayDeque<ByteArray>()
    private var state: State = State.AwaitingFirstBind

    override fun send(frame: ByteArray) {
        // An empty or oversized frame throws IllegalArgumentException before the lock is taken.
        require(frame.size in 1..30719) { "modulo PLAY frame size must be in 1..30719" }
        // The block returns the terminal failure instead of reporting it, so terminalFailure runs
        // and the exception is thrown outside the lock.
        val terminal = synchronized(lock) {
            when (val current = state) {
                State.AwaitingFirstBind, is State.Suspended -> {
                    enqueue(frame)
                    null
                }
                is State.Bound -> try {
                    // Sending while holding the lock keeps frames from concurrent callers in the
                    // order they were admitted.
                    current.sender.send(frame)
                    null
                } catch (failure: Throwable) {
                    retireAmbiguous(current.token, failure)
                }
                is State.Terminal -> throw current.failure
                State.Closed -> error("modulo PLAY transport is closed")
            }
        }
        terminal?.reportAndThrow()
    }

    /**
     * Only the bound token can suspend, and repeating suspend with that token returns true; any
     * other token or state returns false without change.
     */
    fun suspend(listenerToken: Any): Boolean = synchronized(lock) {
        when (val current = state) {
            is State.Bound -> if (current.token === listenerToken) {
                state = State.Suspended(listenerToken)
                true
            } else false
            is State.Suspended -> current.token === listenerToken
            else -> false
        }
    }

    fun bind(
        listenerToken: Any,
        sender: ClientPlayFrameSink,
        beforeFrames: () -> Unit = {},
    ): Boolean {
        val terminal = synchronized(lock) {
            when (val current = state) {
                is State.Bound -> {
                    // Binding again with the already bound token is a no-op returning false; a
                    // different token must wait for a suspend first.
                    if (current.token !== listenerToken) {
                        error("modulo PLAY sender replacement was not suspended")
                    }
                    return false
                }
                is State.Terminal -> throw current.failure
                State.Closed -> error("modulo PLAY transport is closed")
                State.AwaitingFirstBind, is State.Suspended -> {
                    // Runs under the lock, before any queued frame is written to the new sender.
                    beforeFrames()
                    try {
                        // Queued frames go out oldest first; if one throws, the whole queue is
                        // cleared and the state becomes Terminal under this token.
                        while (queued.isNotEmpty()) {
                            sender.send(queued.first())
                            queued.removeFirst()
                        }
                        state = State.Bound(listenerToken, sender)
                        return true
                    } catch (failure: Throwable) {
                        retireAmbiguous(listenerToken, failure)
                    }
                }
            }
        }
        terminal?.reportAndThrow()
        return false
    }

    /**
     * Waiting and suspended states ignore disconnects, so a later bind can still drain the queue.
     */
    fun disconnected(listenerToken: Any): Boolean = synchronized(lock) {
        when (val current = state) {
            is State.Bound -> if (current.token === listenerToken) {
                state = State.Closed
                queued.clear()
                true
            } else false
            is State.Terminal -> if (current.token === listenerToken) {
                state = State.Closed
                true
            } else false
            State.AwaitingFirstBind, is State.Suspended, State.Closed -> false
        }
    }

    override fun close() {
        synchronized(lock) {
            if (state !== State.Closed) {
                state = State.Closed
                queued.clear()
            }
        }
    }

    private fun enqueue(frame: ByteArray) {
        // With queueing off, sending before a bind or while suspended throws instead of buffering.
        if (!queueWhileUnbound) error("No modulo PLAY sender is bound for this frame")
        // Copying keeps later writes by the caller to its array from changing a queued frame.
        queued.addLast(frame.copyOf())
    }

    // A failed send leaves it unknown whether the frame reached the wire, so the transport is retired for good.
    private fun retireAmbiguous(token: Any, cause: Throwable): TerminalTransportException {
        val failure = TerminalTransportException(cause)
        // Terminal keeps the token so that listener's disconnect can still move the transport to
        // Closed.
        state = State.Terminal(token, failure)
        queued.clear()
        return failure
    }

    /**
     * A failure inside the reporting callback is attached as suppressed, so callers still receive
     * the transport failure itself.
     */
    private fun TerminalTransportException.reportAndThrow(): Nothing {
        try {
            terminalFailure(this)
        } catch (reportingFailure: Throwable) {
            addSuppressed(reportingFailure)
        }
        throw this
    }

    private sealed interface State {
        data object AwaitingFirstBind : State
        data class Bound(
            val token: Any,
            val sender: ClientPlayFrameSink,
        ) : State
        data class Suspended(val token: Any) : State
        data class Terminal(
            val token: Any,
            val failure: TerminalTransportException,
        ) : State
        data object Closed : State
    }

    private class TerminalTransportException(cause: Throwable) : IllegalStateException(
        "modulo PLAY sender failed after frame admission; transport retired",
        cause,
    )
}
