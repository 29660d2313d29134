package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.channel.ClientPlayFrameSink
import dev.marrow.modulo.fabric.internal.engine.ActivationBarrier
import dev.marrow.modulo.fabric.internal.engine.ClientConfigEngine
import dev.marrow.modulo.fabric.internal.engine.EngineOutcome
import dev.marrow.modulo.fabric.internal.engine.EngineTransport
import dev.marrow.modulo.fabric.internal.engine.ResumedSession
import dev.marrow.modulo.kernel.observability.EventLevel
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.fabric.impl.networking.RegistrationPayload
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale
import java.util.concurrent.CompletableFuture

private val logger: Logger = LoggerFactory.getLogger("modulo")

/**
 * Starts the configuration engine for [authority] on [owner], publishes it in
 * the authority's runtime state and wires the futures that settle when the
 * previous profile is cleared and when the entry completes. Results are only
 * published while both the session and the engine are still current.
 *
 * @param transport the transport the engine talks through.
 * @param barrier passed to the engine as its in-channel barrier.
 * @param onAuthorityObserved passed to the engine as its observation callback.
 * @param configLaneEntry when non-null, the mount queue is started and an
 *     ACTIVE result with a session opens the config lane for this entry.
 */
internal fun startAuthorityEngine(
    state: FabricRuntime.RuntimeServices,
    owner: FabricRuntime.ConnectionSession,
    authority: FabricRuntime.AuthoritySession,
    transport: EngineTransport,
    barrier: ActivationBarrier = ActivationBarrier.ALLOW,
    onAuthorityObserved: () -> Unit = {},
    configLaneEntry: ConfigurationEntry? = null,
) {
    // Resume from the retained machine, if any, and publish the new engine.
    val previousState = authority.snapshotRuntimeState()
    // A session is resumed only when a machine was retained, and it carries the fingerprint that
    // was active with it.
    val engine = ClientConfigEngine(
        owner.endpoint, transport, state.productionCache, owner.trust, authority.activator,
        state.diagnostics.progress, state.worker, state.deadlines,
        resumedSession = previousState.machine?.let { ResumedSession(it, previousState.activeFingerprint) },
        onAuthorityObserved = onAuthorityObserved,
        inChannelBarrier = barrier,
        mountTiming = authority.mountTiming,
    )
    // The engine is published before the callbacks are attached, so their identity checks compare
    // against this engine until a newer one replaces it.
    authority.publishRuntimeState(previousState.copy(engine = engine))
    val previousProfileCleared = CompletableFuture<Void>()
    val entrySettled = CompletableFuture<Void>()
    // Publish the dependencies before the engine is started.
    authority.previousProfileCleared = previousProfileCleared
    authority.entrySettled = entrySettled

    engine.previousProfileDeactivated.whenComplete { _, failure ->
        synchronized(FabricRuntime) {
            val currentState = authority.snapshotRuntimeState()
            // Both the session and the engine are compared by identity, under the FabricRuntime
            // lock. A newer call replaces the engine, so a late completion from this one fails the
            // future instead of clearing the newer engine's fingerprint.
            if (FabricRuntime.session !== owner || currentState.engine !== engine) {
                previousProfileCleared.completeExceptionally(
                    IllegalStateException("Configuration entry was superseded"))
                return@whenComplete
            }
            if (failure != null) previousProfileCleared.completeExceptionally(failure)
            else {
                // The previous profile is gone; clear its fingerprint and package count.
                authority.publishRuntimeState(currentState.copy(
                    activeFingerprint = null,
                    activePackageCount = 0))
                previousProfileCleared.complete(null)
            }
        }
    }
    engine.outcome.whenComplete { result, failure ->
        if (result == null) {
            logger.warn("modulo {} configuration engine failed for {}",
                authority.name, owner.endpoint.display(), failure)
            // A failed NETWORK engine blocks the parent gate only while the session and engine are
            // still current.
            if (authority.name == "NETWORK") synchronized(FabricRuntime) {
                if (FabricRuntime.session === owner && authority.snapshotRuntimeState().engine === engine)
                    owner.parentGate.block(
                        "NETWORK engine failed: ${failure?.message ?: "unknown failure"}")
            }
            // The failure can be null, so a fallback exception makes sure entrySettled always
            // settles exceptionally here.
            entrySettled.completeExceptionally(failure
                ?: IllegalStateException("Configuration engine returned no result"))
            return@whenComplete
        }
        synchronized(FabricRuntime) {
            val currentState = authority.snapshotRuntimeState()
            if (FabricRuntime.session === owner && currentState.engine === engine) {
                // profileGeneration advances only on ACTIVE. For example, 3 becomes 4 on ACTIVE
                // and stays 3 on VANILLA or FAILED.
                authority.publishRuntimeState(currentState.copy(
                    machine = result.machine, activeFingerprint = result.activeFingerprint,
                    activePackageCount = result.activePackages.size,
                    profileGeneration = currentState.profileGeneration +
                        if (result.outcome == EngineOutcome.ACTIVE) 1 else 0))
                // Accept the negotiated session ordering and frame limit.
                result.sessionId?.let {
                    // The session is accepted only when the result carries a sessionId. An ACTIVE
                    // result without one never opens the config lane.
                    authority.channels.acceptSession(
                        it,
                        result.expectedServerSequence,
                        result.nextClientSequence,
                        result.maximumFrameBytes)
                    // Only an ACTIVE result opens the config lane for the entry.
                    if (configLaneEntry != null && result.outcome == EngineOutcome.ACTIVE) {
                        authority.channels.openConfigLane(
                            configLaneEntry, configLaneSink(configLaneEntry))
                    }
                }
                // The parent gate is completed for every outcome, FAILED included, so it never
                // stays pending once a NETWORK result is published.
                if (authority.name == "NETWORK") owner.parentGate.complete(
                    result.outcome, result.activePackages,
                    "NETWORK profile ended ${result.outcome.name.lowercase(Locale.ROOT)}")
                if (result.outcome == EngineOutcome.ACTIVE) logger.info(
                    "modulo {} {}", authority.name, authority.mountTiming.describe())
                when (result.outcome) {
                    EngineOutcome.ACTIVE -> logger.info("modulo {} configuration ACTIVE for {}", authority.name, owner.endpoint.display())
                    EngineOutcome.VANILLA -> logger.debug("modulo {} configuration stayed vanilla for {}", authority.name, owner.endpoint.display())
                    EngineOutcome.FAILED -> logger.warn("modulo {} configuration FAILED for {}", authority.name, owner.endpoint.display())
                }
                // Records the published outcome and membership.
                state.diagnostics.record(when (result.outcome) {
                    EngineOutcome.ACTIVE -> EventLevel.INFO
                    EngineOutcome.VANILLA -> EventLevel.DEBUG
                    EngineOutcome.FAILED -> EventLevel.ERROR
                }, "authority.completed", buildMap {
                    put("authority", authority.name)
                    put("outcome", result.outcome.name.lowercase(Locale.ROOT))
                    put("activePackageCount", result.activePackages.size)
                    result.activeFingerprint?.let { put("profileFingerprint", it.hex()) }
                })
                // VANILLA settles normally; only FAILED completes the entry exceptionally.
                if (result.outcome == EngineOutcome.FAILED) {
                    entrySettled.completeExceptionally(
                        IllegalStateException("${authority.name} configuration entry failed"))
                } else {
                    entrySettled.complete(null)
                }
            } else {
                // A superseded result publishes no state, records no diagnostics and does not
                // touch the parent gate.
                entrySettled.completeExceptionally(IllegalStateException("Configuration entry was superseded"))
            }
        }
    }
    // Start the mount queue and record when it is flushed.
    if (configLaneEntry != null) {
        // The mount queue starts only when a lane entry is given, and before engine.start(), like
        // the futures above.
        authority.channels.beginMountQueue { nanos -> authority.mountTiming.stampQueueFlushed(nanos) }
    }
    engine.start()
}

internal fun advertisePlayAuthorities(sender: PacketSender) {
    // The REGISTER payload lists the advertised authority channels, so the peer learns them ahead
    // of queued play traffic.
    sender.sendPacket(RegistrationPayload(
        RegistrationPayload.REGISTER, ModuloAuthorityChannels.ADVERTISED))
    logger.info("Advertised modulo authority channels before queued play traffic")
}

/**
 * Re-arms the inherited NETWORK lane for a retained-profile entry. Returns
 * false when the NETWORK authority has no active profile.
 */
internal fun rearmRetainedNetworkLane(
    active: FabricRuntime.ConnectionSession,
    entry: ConfigurationEntry,
): Boolean {
    // Without an active fingerprint there is no retained profile, so no lane is opened and the
    // caller is told so.
    if (active.network.snapshotRuntimeState().activeFingerprint == null) return false
    active.network.channels.openConfigLane(entry, configLaneSink(entry))
    return true
}

/**
 * The lane sink for an entry: frames go through the entry's live channel,
 * resolved at send time, and sending fails once the entry is superseded.
 */
internal fun configLaneSink(entry: ConfigurationEntry): ClientPlayFrameSink = ClientPlayFrameSink { frame ->
    val channel = entry.liveChannel()
        ?: throw IllegalStateException("modulo configuration entry is superseded")
    // The live channel is looked up on every frame. Once the entry is superseded, sending throws
    // instead of writing to a stale channel.
    channel.sendNetworkFrame(frame)
}
