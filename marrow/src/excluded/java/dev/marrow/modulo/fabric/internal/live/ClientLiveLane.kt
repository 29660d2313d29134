/*
 * Registers two client receivers on a live-lane channel registry when constructed. Surface pushes
 * are written into an already-open sink whose size matches. Data chunks are stitched by offset
 * into one whole payload per key, and each subscribed handler then gets its own copy. The surface
 * and subscription maps are filled only through the per-namespace views returned by surfacesFor
 * and liveDataFor, so incoming traffic for a key is ignored until something opens or subscribes to
 * it. Every handle is tied to the owner scope's registrations, and releasing it decrements or
 * removes the shared map entry.
 */
package dev.marrow.modulo.fabric.internal.live

import dev.marrow.modulo.client.ClientLiveData
import dev.marrow.modulo.client.ClientSurface
import dev.marrow.modulo.client.ClientSurfaceRegistry
import dev.marrow.modulo.common.DeliveryScheduler
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.TargetSlice
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.fabric.internal.channel.ClientChannelRegistryFactory
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.protocol.live.LiveLane
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.resources.Identifier
import org.slf4j.Logger

/**
 * The client end of the live lane: routes pushed surface frames into texture sinks and
 * assembles chunked data payloads before extension handlers see them. Surfaces opened
 * through `surfacesFor` are reference-counted per key; a sink closes only when its last
 * handle is released.
 */
class ClientLiveLane(
    registries: ClientChannelRegistryFactory,
    profileScope: RuntimeScope,
    scheduler: DeliveryScheduler,
    private val sinks: SurfaceSinkFactory,
    private val logger: Logger
) {
    /** Opens the texture sink that backs a live surface. */
    fun interface SurfaceSinkFactory {
        fun open(key: ContentKey, width: Int, height: Int): SurfaceSink
    }

    /**
     * write receives only pushes whose declared size matches the open surface, and close is called
     * when the last handle for its key is released.
     */
    interface SurfaceSink : AutoCloseable {
        val textureId: Identifier

        fun write(push: LiveLane.SurfacePush)

        override fun close()
    }

    /**
     * handles starts at 1 for the first opener and is changed only inside surfaces.compute or
     * computeIfPresent, so each count update is atomic for its key.
     */
    private class OpenSurface(
        val key: ContentKey,
        val width: Int,
        val height: Int,
        val sink: SurfaceSink,
        var handles: Int = 1
    )

    /**
     * filled counts the bytes appended so far and must equal the next chunk's offset; totalBytes
     * fixes the expected size for the whole sequence.
     */
    private class Assembly(
        val totalBytes: Int
    ) {
        val buffer: ByteArrayOutputStream = ByteArrayOutputStream()
        var filled: Int = 0
    }

    private val surfaces = ConcurrentHashMap<ContentKey, OpenSurface>()
    private val subscriptions = ConcurrentHashMap<ContentKey, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
    private val assemblies = ConcurrentHashMap<ContentKey, Assembly>()

    init {
        val registry = registries.create(LiveLane.runtimeIdentity(TargetSlice.CLIENT), profileScope, scheduler)
        registry.receive(LiveLane.SURFACES_KEY) { message -> onPush(message.value) }
        registry.receive(LiveLane.DATA_KEY) { message -> onChunk(message.value) }
    }

    fun surfacesFor(namespace: String, owner: RuntimeScope): ClientSurfaceRegistry =
        ClientSurfaceRegistry { key, width, height ->
            require(key.namespace == namespace) {
                "Surface $key is outside the extension namespace $namespace"
            }
            // Each side must be within 1..1024, so 1024x1 passes and 0x16 or 2048x2048 fails.
            require(width in 1..1024 && height in 1..1024) {
                "Surface dimensions must be in 1..1024"
            }
            // Reopening a key that is already open skips the cap; with 64 distinct keys open in a
            // namespace, a new key throws IllegalStateException.
            check(surfaces.containsKey(key) || surfaces.keys.count { it.namespace == namespace } < 64) {
                "Extension namespace $namespace exceeds 64 surfaces"
            }
            // A repeat open with the same size bumps handles instead of opening another sink. A
            // size mismatch throws out of compute, which leaves the existing entry unchanged.
            val surface = surfaces.compute(key) { _, current ->
                if (current != null) {
                    require(current.width == width && current.height == height) {
                        "Surface $key is already open as ${current.width}x${current.height}"
                    }
                    current.handles++
                    current
                } else {
                    OpenSurface(key, width, height, sinks.open(key, width, height))
                }
            }!!
            // The release closure captures this exact OpenSurface, so a handle from a surface that
            // was closed and reopened under the same key cannot decrement the newer entry.
            val registration = owner.registrations.own {
                releaseSurface(key, surface)
            }
            object : ClientSurface {
                override val key = surface.key

                override val width = surface.width

                override val height = surface.height

                override val textureId = surface.sink.textureId

                override fun close() = registration.close()
            }
        }

    fun liveDataFor(namespace: String, owner: RuntimeScope): ClientLiveData =
        object : ClientLiveData {
            override fun subscribe(key: ContentKey, handler: (ByteArray) -> Unit): Registration {
                require(key.namespace == namespace) {
                    "Live data key $key is outside the extension namespace $namespace"
                }
                // Same cap rule as surfaces, at 128 distinct keys per namespace.
                check(subscriptions.containsKey(key) || subscriptions.keys.count { it.namespace == namespace } < 128) {
                    "Extension namespace $namespace exceeds 128 live data keys"
                }
                // Every subscriber to a key shares one list; the returned instance is captured so
                // the unsubscribe below can check identity.
                val handlers = subscriptions.compute(key) { _, list ->
                    (list ?: CopyOnWriteArrayList()).also { it.add(handler) }
                }!!
                return owner.registrations.own {
                    // A newer list for the key is left alone. Returning null once the last handler
                    // is removed drops the key, freeing a slot under the 128 cap.
                    subscriptions.computeIfPresent(key) { _, current ->
                        if (current !== handlers) current
                        else {
                            current.remove(handler)
                            current.takeIf { it.isNotEmpty() }
                        }
                    }
                }
            }
        }

    private fun releaseSurface(key: ContentKey, opened: OpenSurface) {
        var closeFailure: Throwable? = null
        // The sink is closed inside computeIfPresent, so no concurrent open can reuse the entry
        // mid-close. A close failure is held and rethrown only after the entry has been removed,
        // so a throwing sink still frees its key.
        surfaces.computeIfPresent(key) { _, current ->
            if (current !== opened) current
            else {
                if (current.handles == 1) {
                    try {
                        current.sink.close()
                    } catch (failure: Throwable) {
                        closeFailure = failure
                    }
                    null
                } else {
                    current.handles--
                    current
                }
            }
        }
        closeFailure?.let { throw it }
    }

    private fun onPush(push: LiveLane.SurfacePush) {
        // Pushes for a key nobody has open are dropped without logging; a 256x128 push into a
        // 256x256 surface is logged and dropped.
        val surface = surfaces[push.key] ?: return
        if (surface.width != push.surfaceWidth || surface.height != push.surfaceHeight) {
            logger.warn(
                "Live surface ${push.key} push declares ${push.surfaceWidth}x${push.surfaceHeight}, " +
                    "open as ${surface.width}x${surface.height}; dropped"
            )
            return
        }
        surface.sink.write(push)
    }

    /**
     * For totalBytes 10 sent as 4 bytes at offset 0, 4 at offset 4 and 2 at offset 8: the first
     * chunk creates an Assembly, each later offset must equal filled, and when filled reaches 10
     * the buffer is delivered and the assembly removed.
     */
    private fun onChunk(chunk: LiveLane.DataChunk) {
        val handlers = subscriptions[chunk.key] ?: return
        // A complete single-chunk payload discards any partial assembly for the key.
        if (chunk.offset == 0 && chunk.totalBytes == chunk.bytes.size) {
            assemblies.remove(chunk.key)
            deliver(handlers, chunk.bytes)
            return
        }
        // The sum is taken as Long so a large offset plus size cannot wrap past Int range and slip
        // under totalBytes.
        if (chunk.totalBytes < 0 || chunk.offset.toLong() + chunk.bytes.size > chunk.totalBytes) {
            assemblies.remove(chunk.key)
            logger.warn("Live data ${chunk.key} chunk exceeds its declared size; payload dropped")
            return
        }
        // Offset 0 always starts a fresh assembly, replacing any partial one.
        val assembly = if (chunk.offset == 0) {
            Assembly(chunk.totalBytes).also { assemblies[chunk.key] = it }
        } else {
            val current = assemblies[chunk.key]
            // A missing assembly, a changed total or a gap or overlap in offsets discards the
            // partial payload.
            if (current == null || current.totalBytes != chunk.totalBytes || current.filled != chunk.offset) {
                assemblies.remove(chunk.key)
                logger.warn("Live data ${chunk.key} chunk sequence broke; payload dropped")
                return
            }
            current
        }
        assembly.buffer.write(chunk.bytes, 0, chunk.bytes.size)
        assembly.filled = chunk.offset + chunk.bytes.size
        if (assembly.filled == assembly.totalBytes) {
            assemblies.remove(chunk.key)
            deliver(handlers, assembly.buffer.toByteArray())
        }
    }

    /**
     * Handlers get separate copies so none can alter another's bytes. VirtualMachineError is
     * rethrown; any other failure is logged and the remaining handlers still run.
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
}
