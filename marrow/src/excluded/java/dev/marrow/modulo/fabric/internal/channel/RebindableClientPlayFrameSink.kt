/*
 * Buffers outgoing PLAY frames until a sender is bound, then forwards each frame straight to that
 * sender, and allows suspending and rebinding without losing queued frames. All state sits behind
 * one lock and moves through AwaitingFirstBind, Bound, Suspended, Terminal and Closed. A sender
 * failure during send or drain retires the transport to Terminal and clears the queue. That
 * failure is reported through terminalFailure and rethrown outside the lock. Listener tokens are
 * compared by identity, and only the owning token can suspend or disconnect.
 */
package dev.marrow.modulo.fabric.internal.channel

import java.util.concurrent.RejectedExecutionException

internal class RebindableClientPlayFrameSink(
    private val maximumQueuedFrames: Int = MAXIMUM_QUEUED_FRAMES,
    private val maximumQueuedBytes: Int = MAXIMUM_QUEUED_BYTES,
    private val queueWhileUnbound: Boolean = true,
    private val terminalFailure: (Throwable) -> Unit,
) : ClientPlayFrameSink, AutoCloseable {
  private val lock = Any()
  private val queued = ArrayDeque<ByteArray>()
  private var queuedBytes = 0
  private var state: State = State.AwaitingFirstBind

  init {
    // Both limits are capped by the companion constants, so a caller can only tighten the queue,
    // never widen it.
    require(maximumQueuedFrames in 1..MAXIMUM_QUEUED_FRAMES) {
      "maximumQueuedFrames must be in 1..$MAXIMUM_QUEUED_FRAMES"
    }
    require(maximumQueuedBytes in 1..MAXIMUM_QUEUED_BYTES) {
      "maximumQueuedBytes must be in 1..$MAXIMUM_QUEUED_BYTES"
    }
  }

  override fun send(frame: ByteArray) {
    // Largest payload a single PLAY frame may carry.
    require(frame.size in 1..30_719) {
      "modulo PLAY frame size must be in 1..30719"
    }
    // The failure is captured inside the lock and reported after it is released, so the
    // terminalFailure callback never runs while lock is held.
    var terminal: TerminalTransportException? = null
    synchronized(lock) {
      when (val current = state) {
        // Before the first bind or while suspended, frames go to the queue instead of a sender,
        // and enqueue throws if queueing is off or a limit would be passed.
        State.AwaitingFirstBind,
        is State.Suspended -> enqueue(frame)
        is State.Bound -> {
          try {
            current.sender.send(frame)
          } catch (failure: Throwable) {
            // A bound sender failure moves the state to Terminal under the same token and drops
            // the queue, so every later send rethrows the stored failure.
            terminal = retireAmbiguous(current.token, failure)
          }
        }
        is State.Terminal -> throw current.failure
        State.Closed -> error("modulo PLAY transport is closed")
      }
    }
    terminal?.let(::reportAndThrow)
  }

  /**
   * Returns true when the matching token moves Bound to Suspended, or is already suspended under
   * that same token; any other state or token returns false with no change.
   */
  fun suspend(listenerToken: Any): Boolean =
      synchronized(lock) {
        when (val current = state) {
          is State.Bound -> {
            if (current.token !== listenerToken) {
              return false
            }
            state = State.Suspended(listenerToken)
            true
          }
          is State.Suspended -> current.token === listenerToken
          State.AwaitingFirstBind,
          is State.Terminal,
          State.Closed -> false
        }
      }

  fun bind(
      listenerToken: Any,
      sender: ClientPlayFrameSink,
      beforeFrames: () -> Unit = {},
  ): Boolean {
    var terminal: TerminalTransportException? = null
    val bound = synchronized(lock) {
      when (val current = state) {
        is State.Bound -> {
          check(current.token === listenerToken) {
            "modulo PLAY sender replacement was not suspended"
          }
          false
        }
        is State.Terminal -> throw current.failure
        State.Closed -> error("modulo PLAY transport is closed")
        State.AwaitingFirstBind,
        is State.Suspended -> {
          // beforeFrames runs under the lock and finishes before the new sender receives any
          // queued frame.
          beforeFrames()
          try {
            while (queued.isNotEmpty()) {
              // Peek, send, then remove, so queuedBytes always equals the size of what remains;
              // frames of 100 and 200 bytes take it from 300 to 200 to 0.
              val frame = queued.first()
              sender.send(frame)
              queued.removeFirst()
              queuedBytes -= frame.size
            }
            // The sender is recorded as Bound only after the whole backlog drained, so new sends
            // cannot overtake queued frames.
            state = State.Bound(listenerToken, sender)
            true
          } catch (failure: Throwable) {
            terminal = retireAmbiguous(listenerToken, failure)
            false
          }
        }
      }
    }
    terminal?.let(::reportAndThrow)
    return bound
  }

  /**
   * A Terminal state already has an empty queue, so only the state changes there; unbound and
   * suspended states ignore disconnects.
   */
  fun disconnected(listenerToken: Any): Boolean =
      synchronized(lock) {
        when (val current = state) {
          is State.Bound -> {
            if (current.token !== listenerToken) {
              return false
            }
            state = State.Closed
            queued.clear()
            queuedBytes = 0
            true
          }
          is State.Terminal -> {
            if (current.token !== listenerToken) {
              return false
            }
            state = State.Closed
            true
          }
          State.AwaitingFirstBind,
          is State.Suspended,
          State.Closed -> false
        }
      }

  override fun close() {
    synchronized(lock) {
      if (state != State.Closed) {
        state = State.Closed
        queued.clear()
        queuedBytes = 0
      }
    }
  }

  private fun enqueue(frame: ByteArray) {
    check(queueWhileUnbound) { "No modulo PLAY sender is bound for this frame" }
    // Comparing with the remaining room avoids adding two sizes; with 2_097_000 of 2_097_152 bytes
    // queued, a 200-byte frame is rejected since 200 > 152.
    if (queued.size >= maximumQueuedFrames || frame.size > maximumQueuedBytes - queuedBytes) {
      throw RejectedExecutionException(
          "modulo PLAY transport queue exceeds $maximumQueuedFrames frames or " +
              "$maximumQueuedBytes bytes",
      )
    }
    // The stored copy keeps later caller changes to its array out of the queued frame.
    queued.addLast(frame.copyOf())
    queuedBytes += frame.size
  }

  private fun retireAmbiguous(
      token: Any,
      cause: Throwable,
  ): TerminalTransportException {
    val failure = TerminalTransportException(cause)
    state = State.Terminal(token, failure)
    queued.clear()
    queuedBytes = 0
    return failure
  }

  private fun reportAndThrow(failure: TerminalTransportException): Nothing {
    try {
      terminalFailure(failure)
    } catch (reportingFailure: Throwable) {
      // A failure from the report callback is attached as suppressed, so the terminal exception is
      // still the one thrown.
      failure.addSuppressed(reportingFailure)
    }
    throw failure
  }

  private sealed interface State {
    data object AwaitingFirstBind : State

    data class Bound(val token: Any, val sender: ClientPlayFrameSink) : State

    data class Suspended(val token: Any) : State

    data class Terminal(
        val token: Any,
        val failure: TerminalTransportException,
    ) : State

    data object Closed : State
  }

  private class TerminalTransportException(cause: Throwable) :
      IllegalStateException(
          "modulo PLAY sender failed after frame admission; transport retired",
          cause,
      )

  companion object {
    const val MAXIMUM_QUEUED_FRAMES: Int = 64
    const val MAXIMUM_QUEUED_BYTES: Int = 2_097_152
  }
}
