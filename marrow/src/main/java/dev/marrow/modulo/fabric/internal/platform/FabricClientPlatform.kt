package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.client.MinecraftClientAccess
import dev.marrow.modulo.common.PlatformAccess
import dev.marrow.modulo.fabric.internal.live.ClientLiveLane
import dev.marrow.modulo.protocol.live.LiveLane
import java.util.concurrent.Executor
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.Identifier
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Client side loader platform services: the [clientThread] executor, the
 * [native] platform access, the client shutdown wait and live surface sinks.
 */
public class FabricClientPlatform(private val minecraft: Minecraft) {
    private val threadDispatch = ClientThreadDispatch(minecraft)
    /**
     * clientThread and every surface sink dispatch through this one threadDispatch.
     */
    public val clientThread: Executor = Executor { threadDispatch.execute(it) }

    // PlatformAccess carrying only the client instance.
    public val native: PlatformAccess =
        PlatformAccess.of(mapOf(MinecraftClientAccess.CLIENT to { minecraft }))

    /** The Minecraft client instance this platform serves. */
    internal val minecraftClient: Minecraft
        get() = this.minecraft

    /**
     * The client shutdown wait. Off the client thread it is the ordinary
     * blocking wait. On the running client thread the wait pumps the task
     * queue and is bounded: it ends when the work is done, reports when no
     * progress has been seen for a while, and abandons the wait once the
     * bound expires. An abandonment is logged so the unfinished work stays
     * attributable, and the wait then reports failure.
     */
    internal fun shutdownWait(): ShutdownWait = ShutdownWait { isDone, progress, subject ->
        if (Thread.currentThread() !== minecraft.runningThread) {
            // Off the client thread nothing can starve — the ordinary
            // blocking wait is correct.
            ShutdownWait.BLOCKING.pumpUntil(isDone, progress, subject)
        } else {
            // On the client thread the wait pumps its queue, and it must not
            // be indefinite: pump until done, report while idle, or abandon
            // once the bound expires.
            val bound = ShutdownWaitBound(System.nanoTime(), 5_000_000_000L, 10_000_000_000L, 15_000_000_000L)
            // A token unequal to the previous one counts as progress. An unchanged token counts as
            // idle time toward the bound.
            var lastToken: Any? = progress()
            var abandonment: String? = null
            // Returning true ends the managed block; returning false keeps pumping.
            minecraft.managedBlock {
                if (isDone()) return@managedBlock true

                val token = progress()
                val realProgress = token != lastToken
                if (realProgress) lastToken = token

                when (val verdict = bound.observe(
                    System.nanoTime(),
                    realProgress,
                    minecraft.pendingTasksCount > 0
                )) {
                    is ShutdownWaitVerdict.Wait -> false
                    is ShutdownWaitVerdict.Report -> {
                        shutdownLogger.warn(
                            "modulo shutdown has pumped the client thread for {} ms " +
                                "with no progress; {}",
                            verdict.idleMillis,
                            subject()
                        )
                        false
                    }
                    is ShutdownWaitVerdict.Abandon -> {
                        // Only the reason is recorded here. The error is logged after managedBlock
                        // returns.
                        abandonment = verdict.reason
                        true
                    }
                }
            }

            abandonment?.let { reason ->
                shutdownLogger.error(
                    "modulo shutdown wait bound expired — {}; {}. Unfinished work " +
                        "has not drained; its resources must remain retained.",
                    reason,
                    subject()
                )
            }
            // True only when the work finished. An abandoned wait reports false.
            abandonment == null
        }
    }

    /**
     * Per-flow texture sinks, each backed by a Minecraft [DynamicTexture] of
     * the requested dimensions. Texture creation, uploads and release all run
     * on the client thread.
     */
    internal fun surfaceSinks(): ClientLiveLane.SurfaceSinkFactory {
        return ClientLiveLane.SurfaceSinkFactory { key, width, height ->
            object : ClientLiveLane.SurfaceSink {

                @Volatile
                private var texture: DynamicTexture? = null

                // Two sinks created with the same key map to the same texture id.
                override val textureId: Identifier = Identifier.fromNamespaceAndPath(
                    "modulo", "live/${key.namespace}/${key.path}"
                )

                init {
                    threadDispatch.execute {
                        val created = DynamicTexture(
                            { "modulo live surface $key" },
                            width,
                            height,
                            true
                        )
                        texture = created
                        minecraft.textureManager.register(textureId, created)
                    }
                }

                override fun write(push: LiveLane.SurfacePush) {
                    threadDispatch.execute {
                        // A write that runs while texture is null, either before creation or after
                        // close, is dropped.
                        val resident = texture ?: return@execute
                        val pixels = resident.pixels
                        // Sums and products are taken in Long so they cannot wrap. For example, x
                        // = Int.MAX_VALUE with width 1 would go negative in Int. An out-of-range
                        // push is dropped whole, with no partial draw.
                        if (push.x < 0 || push.y < 0 ||
                            push.regionWidth < 0 || push.regionHeight < 0 ||
                            push.x.toLong() + push.regionWidth > pixels.width ||
                            push.y.toLong() + push.regionHeight > pixels.height ||
                            push.argb.size.toLong() < push.regionWidth.toLong() * push.regionHeight
                        ) {
                            return@execute
                        }
                        // argb is read row-major from index 0. A 4x2 region reads argb[0..7], and
                        // any entries beyond width*height are ignored.
                        var source = 0
                        for (row in 0 until push.regionHeight) {
                            for (column in 0 until push.regionWidth) {
                                pixels.setPixel(
                                    push.x + column, push.y + row, push.argb[source++]
                                )
                            }
                        }
                        // One upload per push, after every pixel of the region is set.
                        resident.upload()
                    }
                }

                override fun close() {
                    threadDispatch.execute {
                        // Clearing texture first makes any write that runs afterwards a no-op.
                        texture = null
                        minecraft.textureManager.release(textureId)
                    }
                }
            }
        }
    }
}

/** Logger for shutdown wait reports. */
internal val shutdownLogger: Logger = LoggerFactory.getLogger("modulo")
