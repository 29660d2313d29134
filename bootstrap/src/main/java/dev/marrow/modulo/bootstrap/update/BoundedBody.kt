package dev.marrow.modulo.bootstrap.update

import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.Flow
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Bounds a response body with an idle timer reset by each chunk and an absolute total budget,
 * both enforced by [drain]. Leaving [drain] in any way cancels the upstream [Flow.Subscription].
 *
 * Memory is bounded by one chunk: demand is single-chunk and the next is requested only after the
 * current one is drained.
 */
class BoundedBody(
    private val phase: String,
    private val idleNanos: Long,
    private val deadlineNanos: Long,
) : Flow.Subscriber<List<ByteBuffer>> {
    /**
     * Sentinels are neither a List nor a Throwable, so drain's when can tell them apart from data
     * and errors.
     */
    private object End
    private object Cancelled

    class Stall(val phase: String, val bytesReceived: Long, detail: String) :
        RuntimeException("$phase stalled after $bytesReceived byte(s): $detail")

    private val queue = LinkedBlockingQueue<Any>()
    @Volatile private var subscription: Flow.Subscription? = null

    /** Once set, new subscriptions are refused and arriving signals are dropped. */
    @Volatile private var cancelled = false

    /** Total body bytes handed to the sink so far; written only by [drain]'s thread. */
    var bytesReceived: Long = 0
        private set

    override fun onSubscribe(subscription: Flow.Subscription) {
        val accept = synchronized(this) {
            // Only one subscription is accepted per instance. A second one, or one arriving after
            // cancel, is cancelled at once.
            if (cancelled || this.subscription != null) {
                false
            } else {
                this.subscription = subscription
                true
            }
        }
        if (!accept) {
            subscription.cancel()
            return
        }
        // One chunk of demand. More is requested only after drain has consumed the chunk.
        subscription.request(1L)
    }

    override fun onNext(item: List<ByteBuffer>) {
        // Under the lock, so nothing can be queued after cancel has cleared the queue and added
        // Cancelled.
        synchronized(this) { if (!cancelled) queue.add(item) }
    }

    override fun onError(throwable: Throwable) {
        synchronized(this) { if (!cancelled) queue.add(throwable) }
    }

    override fun onComplete() {
        synchronized(this) { if (!cancelled) queue.add(End) }
    }

    /**
     * Feeds each [ByteBuffer] of every arriving chunk to [sink] in order. Throws [Stall] when no
     * chunk arrives within [idleNanos] or [deadlineNanos] passes; rethrows the upstream error;
     * throws [CancellationException] after [cancel]. Any exit, normal or not, cancels the
     * subscription.
     */
    fun drain(sink: (ByteBuffer) -> Unit) {
        try {
            while (true) {
                // The shorter of the idle window and the remaining total budget. For example, with
                // a 30 s idle window and 5 s of budget left, the poll waits 5 s.
                val wait = minOf(idleNanos, deadlineNanos - System.nanoTime())
                if (wait <= 0L) fail("total budget exhausted")
                when (val next = queue.poll(wait, TimeUnit.NANOSECONDS)) {
                    // Timed out. The message names whichever limit was reached.
                    null ->
                        fail(
                            if (System.nanoTime() >= deadlineNanos) "total budget exhausted"
                            else "no bytes for ${idleNanos / 1_000_000_000L} s",
                        )
                    End -> return
                    Cancelled -> throw CancellationException("$phase cancelled")
                    is Throwable -> throw next
                    else -> {
                        @Suppress("UNCHECKED_CAST")
                        val chunk = next as List<ByteBuffer>
                        for (buffer in chunk) {
                            // Enforce cancellation before the sink observes each buffer.
                            if (cancelled) throw CancellationException("$phase cancelled")
                            bytesReceived += buffer.remaining()
                            sink(buffer)
                        }
                        // Requesting only after the whole chunk reaches the sink keeps at most one
                        // chunk in flight.
                        if (!cancelled) subscription?.request(1L)
                    }
                }
            }
        } catch (interrupted: InterruptedException) {
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt()
            throw interrupted
        } finally {
            cancel()
        }
    }

    /**
     * Cuts the subscription off: a still-parked [drain] throws [CancellationException], and any
     * signal arriving afterward is ignored. Idempotent.
     */
    fun cancel() {
        val current = synchronized(this) {
            if (cancelled) return
            cancelled = true
            // Clearing drops buffered chunks, so a parked drain wakes on Cancelled next. Nulling
            // the subscription stops further requests.
            subscription.also { subscription = null }.also {
                queue.clear()
                queue.add(Cancelled)
            }
        }
        // Called outside the lock, so the upstream's cancel never runs while this object's monitor
        // is held.
        current?.cancel()
    }

    private fun fail(detail: String): Nothing = throw Stall(phase, bytesReceived, detail)
}
