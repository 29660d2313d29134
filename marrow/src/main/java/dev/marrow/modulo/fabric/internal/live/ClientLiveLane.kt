/*
 * Receives client-side Live Lane messages and routes them two ways. Surface pushes go to one
 * shared, reference-counted sink per content key. Data chunks are reassembled per peer and key,
 * then handed to every handler subscribed to that key. Extensions reach this through surfacesFor
 * and liveDataFor, which check the namespace and tie each release to the owner's RuntimeScope.
 * Changes to surfaces and subscriptions run inside map compute calls, so counting and removal stay
 * atomic per key.
 */
package dev.marrow.modulo.fabric.internal.live

import dev.marrow.modulo.client.ClientLiveData
import dev.marrow.modulo.client.ClientSurface
import dev.marrow.modulo.client.ClientSurfaceRegistry
import dev.marrow.modulo.common.DeliveryScheduler
import dev.marrow.modulo.common.PeerContext
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.TargetSlice
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.fabric.internal.channel.ClientChannelRegistryFactory
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.protocol.live.LiveLane
import net.minecraft.resources.Identifier
import org.slf4j.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Assembles and dispatches client-bound Live Lane traffic. */
internal class ClientLiveLane(
    registries: ClientChannelRegistryFactory,
    profileScope: RuntimeScope,
    scheduler: DeliveryScheduler,
    private val sinks: SurfaceSinkFactory,
    private val logger: Logger,
) {
    /**
     * Holds at most one open surface per key; a repeat open of the same key shares the entry and
     * raises its handle count.
     */
    private val surfaces = ConcurrentHashMap<ContentKey, OpenSurface>()
    /**
     * An emptied list is removed, so a missing entry here means nobody is listening to that key.
     */
    private val subscriptions = ConcurrentHashMap<ContentKey, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
    /**
     * Keyed by sender as well as key, so chunks of the same key from two peers never mix in one
     * buffer.
     */
    private val assemblies = ConcurrentHashMap<Pair<PeerContext, ContentKey>, Assembly>()

    internal fun interface SurfaceSinkFactory {
        fun open(key: ContentKey, width: Int, height: Int): SurfaceSink
    }

    internal interface SurfaceSink : AutoCloseable {
        val textureId: Identifier

        fun write(push: LiveLane.SurfacePush)

        override fun close()
    }

    internal class OpenSurface(
        val key: ContentKey,
        val width: Int,
        val height: Int,
        val sink: SurfaceSink,
        var handles: Int = 1,
    )

    init {
        val registry = registries.create(LiveLane.runtimeIdentity(TargetSlice.CLIENT), profileScope, scheduler)
        registry.receive(LiveLane.SURFACES_KEY) { message -> onPush(message.value) }
        registry.receive(LiveLane.DATA_KEY) { message -> onChunk(message.peer, message.value) }
        /**
         * Partial payloads are cleared when the profile scope is released.
         */
        profileScope.registrations.own {
            assemblies.clear()
        }
    }

    /** Creates a surface registry for one extension namespace; opened surfaces are released with [owner]. */
    fun surfacesFor(namespace: String, owner: RuntimeScope): ClientSurfaceRegistry =
        ClientSurfaceRegistry { key, width, height ->
            require(key.namespace == namespace) {
                "Surface $key is outside the extension namespace $namespace"
            }
            require(width > 0 && height > 0) { "Surface dimensions must be positive" }
            // The dimension check and handle increment run atomically against any concurrent open
            // or release of the key; openSurface never returns null, so the non-null assertion
            // holds.
            val opened = surfaces.compute(key) { _, existing ->
                openSurface(width, height, key, existing)
            }!!
            // Each open gets its own registration, so closing the returned surface or the owner
            // releases exactly one handle.
            val registration = owner.registrations.own {
                releaseSurface(key, opened)
            }
            object : ClientSurface {
                override val key = opened.key
                override val width = opened.width
                override val height = opened.height
                override val textureId = opened.sink.textureId
                override fun close() = registration.close()
            }
        }

    /** Creates a data subscriber for one extension namespace; subscriptions are released with [owner]. */
    fun liveDataFor(namespace: String, owner: RuntimeScope): ClientLiveData = object : ClientLiveData {
        override fun subscribe(key: ContentKey, handler: (ByteArray) -> Unit): Registration {
            require(key.namespace == namespace) {
                "Live data key $key is outside the extension namespace $namespace"
            }
            // Appending inside compute means a concurrent unsubscribe that removes an emptied list
            // cannot lose this handler.
            val handlers = subscriptions.compute(key) { _, existing ->
                (existing ?: CopyOnWriteArrayList()).also { it.add(handler) }
            }!!
            return owner.registrations.own {
                val remaining = subscriptions.computeIfPresent(key) { _, current ->
                    if (current !== handlers) current else {
                        current.remove(handler)
                        // Returning null removes the key's entry.
                        current.takeIf { it.isNotEmpty() }
                    }
                }
                // Once no handler is left for the key, its partial assemblies are dropped.
                if (remaining == null) {
                    assemblies.keys.removeIf { it.second == key }
                }
            }
        }
    }

    /**
     * A repeat open must match the size; opening 64x32 and then 128x32 throws and leaves the entry
     * unchanged.
     */
    private fun openSurface(width: Int, height: Int, key: ContentKey, existing: OpenSurface?): OpenSurface {
        if (existing != null) {
            require(existing.width == width && existing.height == height) {
                "Surface $key is already open as ${existing.width}x${existing.height}"
            }
            existing.handles += 1
            return existing
        }
        return OpenSurface(key, width, height, sinks.open(key, width, height))
    }

    private fun releaseSurface(key: ContentKey, opened: OpenSurface) {
        var closeFailure: Throwable? = null
        // A close failure is held and rethrown after compute, so the entry is removed even when
        // the sink fails to close.
        surfaces.computeIfPresent(key) { _, current ->
            when {
                // A release for an entry that was replaced after a full close and reopen leaves
                // the new entry untouched.
                current !== opened -> current
                current.handles == 1 -> {
                    try {
                        current.sink.close()
                    } catch (failure: Throwable) {
                        closeFailure = failure
                    }
                    null
                }
                else -> current.also { it.handles -= 1 }
            }
        }
        closeFailure?.let { throw it }
    }

    private fun onPush(push: LiveLane.SurfacePush) {
        // Pushes for keys with no open surface are ignored.
        val open = surfaces[push.key] ?: return
        if (open.width != push.surfaceWidth || open.height != push.surfaceHeight) {
            logger.warn(
                "Live surface ${push.key} push declares ${push.surfaceWidth}x${push.surfaceHeight}, " +
                    "open as ${open.width}x${open.height}; dropped",
            )
            return
        }
        open.sink.write(push)
    }

    private fun onChunk(peer: PeerContext, chunk: LiveLane.DataChunk) {
        val handlers = subscriptions[chunk.key] ?: return // nobody listening
        val slot = peer to chunk.key
        // The last test subtracts rather than adds, which avoids Int overflow; with total 100 and
        // offset 90, a 20-byte chunk fails because 20 exceeds 10.
        if (chunk.totalBytes < 0 ||
            chunk.offset < 0 ||
            chunk.offset > chunk.totalBytes ||
            chunk.bytes.size > chunk.totalBytes - chunk.offset
        ) {
            assemblies.remove(slot)
            logger.warn("Live data ${chunk.key} chunk lies outside its declared payload; payload dropped")
            return
        }
        // A whole payload in one chunk, such as offset 0, total 12 and 12 bytes, is delivered at
        // once, and any stale partial payload is dropped.
        if (chunk.offset == 0 && chunk.totalBytes == chunk.bytes.size) {
            assemblies.remove(slot)
            deliver(handlers, chunk.bytes)
            return
        }
        // Offset 0 always starts a fresh assembly and replaces any earlier partial one.
        val assembly = if (chunk.offset == 0) {
            Assembly(chunk.totalBytes).also { assemblies[slot] = it }
        } else {
            val existing = assemblies[slot]
            // Chunks must be contiguous and in order; after bytes 0 to 40 of 100, the next chunk
            // must have offset 40 and total 100.
            if (existing == null ||
                existing.totalBytes != chunk.totalBytes ||
                existing.filled != chunk.offset
            ) {
                assemblies.remove(slot)
                logger.warn("Live data ${chunk.key} chunk sequence broke; payload dropped")
                return
            }
            existing
        }
        assembly.ensureCapacity(chunk.offset + chunk.bytes.size)
        System.arraycopy(chunk.bytes, 0, assembly.buffer, chunk.offset, chunk.bytes.size)
        assembly.filled = chunk.offset + chunk.bytes.size
        // The bounds check keeps needed at or below totalBytes, so at this point the buffer is
        // exactly totalBytes long.
        if (assembly.filled == assembly.totalBytes) {
            assemblies.remove(slot)
            deliver(handlers, assembly.buffer)
        }
    }

    /**
     * Each handler gets its own copy. A handler that throws is logged and the others still run;
     * VirtualMachineError is rethrown.
     */
    private fun deliver(handlers: List<(ByteArray) -> Unit>, payload: ByteArray) {
        for (handler in handlers) {
            try {
                handler(payload.copyOf())
            } catch (failure: Throwable) {
                if (failure is VirtualMachineError) throw failure
                logger.warn("Live data handler failed: ${failure.message}")
            }
        }
    }

    private class Assembly(val totalBytes: Int) {
        var buffer = ByteArray(0)
            private set
        /**
         * Counts the bytes written so far from offset 0, with no gaps.
         */
        var filled = 0

        /** Grows the buffer as data arrives, never beyond [totalBytes]. */
        fun ensureCapacity(needed: Int) {
            if (needed <= buffer.size) return
            // Long math keeps the doubling from overflowing. With total 100, a need of 30 gives a
            // 30-byte buffer. A need of 50 grows it to 60, and a need of 90 grows it to 100.
            val doubled = minOf(totalBytes.toLong(), buffer.size * 2L).toInt()
            buffer = buffer.copyOf(maxOf(needed, doubled))
        }
    }
}
