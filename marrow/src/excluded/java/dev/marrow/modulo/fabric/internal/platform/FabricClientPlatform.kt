/*
 * Provides the Fabric client's platform services: an executor onto the client thread, a
 * PlatformAccess that hands out the Minecraft instance, a shutdown wait, and a factory for live
 * surface sinks backed by dynamic textures. Each sink's texture creation, pixel writes and release
 * are queued through the same client-thread dispatch instead of touching the texture from the
 * caller's thread. The shutdown wait blocks normally off the client thread, but on it keeps
 * draining queued client tasks until the work finishes or ShutdownWaitBound gives up.
 */
package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.client.MinecraftClientAccess
import dev.marrow.modulo.common.PlatformAccess
import dev.marrow.modulo.fabric.internal.live.ClientLiveLane
import dev.marrow.modulo.protocol.live.LiveLane
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.Identifier
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.Executor
import java.util.function.Supplier

/** The Fabric client platform root. */
class FabricClientPlatform(private val minecraft: Minecraft) {
    private val threadDispatch = ClientThreadDispatch(minecraft)

    internal val minecraftClient: Minecraft
        get() = minecraft

    /** Runs work on the client thread. */
    val clientThread: Executor = Executor(threadDispatch::execute)

    val native: PlatformAccess = PlatformAccess.of(
        mapOf(MinecraftClientAccess.CLIENT to { minecraft }),
    )

    /**
     * Waits until `isDone` holds. On the client thread this pumps queued tasks through
     * [Minecraft.managedBlock], reporting and finally abandoning a wait that makes no progress.
     */
    internal fun shutdownWait(): ShutdownWait = ShutdownWait { isDone, progress, subject ->
        if (Thread.currentThread() != minecraft.runningThread) {
            // Off the client thread, use the blocking wait.
            ShutdownWait.BLOCKING.pumpUntil(isDone, progress, subject)
        } else {
            // The thresholds are 5, 10 and 15 seconds in nanoseconds; ShutdownWaitBound alone
            // decides how each one applies.
            val bound = ShutdownWaitBound(System.nanoTime(), REPORT_IDLE_NANOS, ABANDON_QUIET_NANOS, ABANDON_STALLED_NANOS)
            // Progress is any change in the token returned by progress(), compared with
            // inequality, so the token only needs to differ when work advances.
            var lastToken: Any? = progress()
            var abandonment: String? = null
            minecraft.managedBlock {
                if (isDone()) return@managedBlock true
                val token = progress()
                // If progress() returns the same token on two polls, this is false; a new token is
                // remembered, so only later changes count again.
                val realProgress = token != lastToken
                if (realProgress) lastToken = token
                // The last argument tells the bound whether the client still has queued tasks,
                // letting it tell a quiet wait from a stalled one.
                val verdict = bound.observe(System.nanoTime(), realProgress, minecraft.pendingTasksCount > 0)
                when (verdict) {
                    is ShutdownWaitVerdict.Wait -> false
                    is ShutdownWaitVerdict.Report -> {
                        shutdownLogger.warn(
                            "modulo shutdown has pumped the client thread for {} ms with no progress; {}",
                            verdict.idleMillis,
                            subject(),
                        )
                        false
                    }
                    is ShutdownWaitVerdict.Abandon -> {
                        // Returning true ends managedBlock; the saved reason marks the wait as
                        // abandoned rather than finished.
                        abandonment = verdict.reason
                        true
                    }
                }
            }
            abandonment?.let { reason ->
                // The wait is given up so the client can continue and exit.
                shutdownLogger.error("modulo shutdown ABANDONED a wait and is continuing so the client can exit — {}; {}. Anything still running there is now unowned.", reason, subject())
            }
            // True when isDone held, false when the wait was abandoned.
            abandonment == null
        }
    }

    internal fun surfaceSinks(): ClientLiveLane.SurfaceSinkFactory = ClientLiveLane.SurfaceSinkFactory { key, width, height ->
        object : ClientLiveLane.SurfaceSink {
            // A key with namespace "a" and path "b" registers as modulo:live/a/b.
            override val textureId: Identifier = Identifier.fromNamespaceAndPath("modulo", "live/${key.namespace}/${key.path}")

            // Set on the client thread once the queued creation runs and cleared by close, so
            // writes before creation or after close are dropped.
            @Volatile
            private var texture: DynamicTexture? = null

            init {
                threadDispatch.execute {
                    val created = DynamicTexture(Supplier { "modulo live surface $key" }, width, height, true)
                    texture = created
                    minecraft.textureManager.register(textureId, created)
                }
            }

            override fun write(push: LiveLane.SurfacePush) {
                threadDispatch.execute {
                    val target = texture ?: return@execute
                    // Sums and the area are widened to Long so large values cannot overflow; with
                    // width 16, x 10 and regionWidth 20, the region ends at 30 and the push is
                    // ignored.
                    if (push.x < 0 || push.y < 0 || push.regionWidth < 0 || push.regionHeight < 0 ||
                        push.x.toLong() + push.regionWidth > width ||
                        push.y.toLong() + push.regionHeight > height ||
                        push.regionWidth.toLong() * push.regionHeight > push.argb.size
                    ) return@execute
                    val pixels = target.pixels
                    var index = 0
                    // The argb array is read row by row, so a pixel's index is row × regionWidth +
                    // column.
                    for (row in 0 until push.regionHeight) for (column in 0 until push.regionWidth) {
                        pixels.setPixel(push.x + column, push.y + row, push.argb[index++])
                    }
                    target.upload()
                }
            }

            override fun close() {
                threadDispatch.execute {
                    // Clearing the reference first makes any write still queued behind this one
                    // return early.
                    texture = null
                    minecraft.textureManager.release(textureId)
                }
            }
        }
    }
}

/** Logger for shutdown wait reports. */
internal val shutdownLogger: Logger = LoggerFactory.getLogger("modulo")

private const val REPORT_IDLE_NANOS: Long = 5_000_000_000
private const val ABANDON_QUIET_NANOS: Long = 10_000_000_000
private const val ABANDON_STALLED_NANOS: Long = 15_000_000_000
