package dev.marrow.modulo.fabric.internal.content

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Supplier

import kotlin.jvm.JvmStatic

import net.minecraft.core.HolderLookup
import net.minecraft.core.Registry
import net.minecraft.resources.ResourceKey

import org.slf4j.LoggerFactory

/**
 * Client tag ownership: while armed, the server owns the client's tags. Pending tag rebinds that
 * arrive outside a [permit] are declined whole, because committing a locally-derived view would
 * drop every tag belonging to server-delivered content.
 *
 * The permit stack is ThreadLocal, so a permit only covers work on the thread that opened it.
 */
object ServerTagAuthority {
    private val logger = LoggerFactory.getLogger("modulo")
    private val permits = ThreadLocal.withInitial { 0 }

    class Lease(val epoch: Long)

    private val epochs = AtomicLong()

    /** Epoch-scoped so retiring an older lease can never clear a newer arm. */
    private val armed = AtomicReference<Lease?>(null)

    /** Per-epoch first-report dedupe: one operator signal per declined registry per lease. */
    private val reported = ConcurrentHashMap.newKeySet<String>()

    /**
     * Each arm takes a fresh epoch and replaces any earlier lease.
     */
    fun arm(): Lease = Lease(epochs.incrementAndGet()).also { armed.set(it) }

    fun retire(lease: Lease) {
        // Clears only if this lease is still the armed one; after a newer arm() the call leaves
        // the newer lease in place.
        armed.compareAndSet(lease, null)
        // Dedupe keys are "epoch:registry id", so the prefix with its colon drops only this
        // lease's reports; "1:" never matches "10:".
        reported.removeIf { it.startsWith("${lease.epoch}:") }
    }

    @JvmStatic
    fun <T> permit(work: Supplier<T>): T {
        permits.set(permits.get() + 1)
        try {
            return work.get()
        } finally {
            val depth = permits.get() - 1
            // Restores the outer depth on nested exit, even when the work throws. At zero the
            // thread-local entry is removed rather than kept at 0.
            if (depth == 0) permits.remove() else permits.set(depth)
        }
    }

    /**
     * The server-authoritative tag guard. While armed and unpermitted, the pending tags are wrapped
     * so that applying them is declined whole and reported once per registry per lease.
     */
    @JvmStatic
    fun police(pending: Registry.PendingTags<*>): Registry.PendingTags<*> {
        val lease = armed.get() ?: return pending
        // Only permits opened on the calling thread count here.
        if (permits.get() > 0) return pending
        return Declined(pending, lease.epoch)
    }

    private fun report(epoch: Long, pending: Registry.PendingTags<*>) {
        // add() returns false for a key already seen, so only the first decline per registry per
        // epoch is logged.
        if (!reported.add("$epoch:${pending.key().identifier()}")) return
        logger.warn(
            "Declined a client-side tag rebind of {} while connected to a modulo server: the server owns these tags, and committing a locally-derived view would drop every tag belonging to server-delivered content",
            pending.key().identifier(),
        )
    }

    /**
     * Keeps the pending view readable but declines at application: apply() only reports instead of
     * rebinding the tags.
     */
    private class Declined<T>(
        private val delegate: Registry.PendingTags<T>,
        private val epoch: Long,
    ) : Registry.PendingTags<T> {
        override fun key(): ResourceKey<out Registry<out T>> = delegate.key()

        override fun lookup(): HolderLookup.RegistryLookup<T> = delegate.lookup()

        override fun size(): Int = delegate.size()

        /**
         * The delegate's apply() is never called, so the pending tags are not bound; only the
         * once-per-lease report is made.
         */
        override fun apply() = report(epoch, delegate)
    }
}
