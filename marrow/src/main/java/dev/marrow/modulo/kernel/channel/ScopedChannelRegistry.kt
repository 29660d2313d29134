/*
 * Routes channel frames for one local role between extensions. Extension-scoped views register
 * receivers and build senders, and each one is checked against namespace ownership and the role's
 * permitted direction first. Inbound frames come through dispatch or dispatchConfigLane, which
 * look up the single receiver for a channel id in a shared concurrent map. That receiver decodes
 * the body under the key's size limits and passes the handler call to a scheduler. Closing the
 * registry sets a shared flag, deactivates every receiver and empties the map, after which
 * registration and sending are refused.
 */
package dev.marrow.modulo.kernel.channel

import dev.marrow.modulo.common.ChannelAuthorizationException
import dev.marrow.modulo.common.ChannelBackpressureException
import dev.marrow.modulo.common.ChannelDirection
import dev.marrow.modulo.common.ChannelHandler
import dev.marrow.modulo.common.ChannelId
import dev.marrow.modulo.common.ChannelKey
import dev.marrow.modulo.common.ChannelMessage
import dev.marrow.modulo.common.ChannelRegistry
import dev.marrow.modulo.common.DeliveryScheduler
import dev.marrow.modulo.common.DuplicateChannelReceiverException
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.PeerContext
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.ScopeClosedException
import dev.marrow.modulo.common.ScopeState
import dev.marrow.modulo.common.ScopedSender
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.codec.BoundedOutput
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** In-memory scoped direction-checking router shared by both local play roles. */
public class ScopedChannelRegistry internal constructor(
    private val role: LocalChannelRole,
    private val callbackFailures: ChannelCallbackFailureReporter,
) : Registration {
    /**
     * Holds at most one receiver per channel id, enforced by putIfAbsent. Entries leave when their
     * registration closes or when the registry closes.
     */
    private val receivers = ConcurrentHashMap<ChannelId, Receiver<*>>()
    /**
     * Set once by close and never reset. It is read before and after a receiver is inserted, and
     * again on every send.
     */
    private val closed = AtomicBoolean()

    /** Creates an owner-bound registry view for one extension scope. */
    public fun forExtension(
        identity: ExtensionIdentity,
        extensionScope: RuntimeScope,
        defaultScheduler: DeliveryScheduler,
        outbound: ScopedChannelOutbound,
        directOutbound: ScopedChannelDirectOutbound? = null,
        peerOutbound: ScopedChannelPeerOutbound? = null,
    ): ChannelRegistry =
        ExtensionRegistry(identity, extensionScope, defaultScheduler, outbound, directOutbound, peerOutbound)

    /** Active received channel ids in natural order; empty after close. */
    public fun receivedChannels(): List<ChannelId> =
        if (closed.get()) emptyList() else receivers.keys.sorted()

    /** Decodes a payload for its channel's receiver and schedules delivery; false when no active receiver takes it. */
    public fun dispatch(channel: ChannelId, body: Binary, peer: PeerContext): Boolean {
        // A missing or inactive receiver yields false, but decode failures and backpressure thrown
        // by the receiver propagate to the caller instead.
        if (closed.get()) return false
        return receivers[channel]?.dispatch(body, peer) ?: false
    }

    /**
     * Routes a configuration-lane frame. Only receivers whose key is config-capable accept it;
     * play-only channels are reported as such, unknown or inactive ones as unknown.
     */
    public fun dispatchConfigLane(
        channel: ChannelId,
        body: Binary,
        peer: PeerContext,
    ): ConfigLaneDispatch {
        if (closed.get()) return ConfigLaneDispatch.UNKNOWN_CHANNEL
        val receiver = receivers[channel] ?: return ConfigLaneDispatch.UNKNOWN_CHANNEL
        // The play-only check comes before dispatch, so such frames are never decoded or counted
        // against the backlog.
        if (!receiver.configCapable) return ConfigLaneDispatch.PLAY_ONLY_CHANNEL
        return if (receiver.dispatch(body, peer)) {
            ConfigLaneDispatch.DELIVERED
        } else {
            // A receiver that is already closed, or whose scope no longer carries traffic, is
            // reported the same way as a missing one.
            ConfigLaneDispatch.UNKNOWN_CHANNEL
        }
    }

    override fun close() {
        // compareAndSet makes close idempotent, so only the first caller deactivates and clears.
        if (!closed.compareAndSet(false, true)) return
        // Receivers are deactivated before the map is cleared, so callbacks already scheduled see
        // active as false and skip their handler.
        receivers.values.forEach(Receiver<*>::close)
        receivers.clear()
    }

    private inner class ExtensionRegistry(
        private val identity: ExtensionIdentity,
        private val extensionScope: RuntimeScope,
        private val defaultScheduler: DeliveryScheduler,
        private val outbound: ScopedChannelOutbound,
        private val directOutbound: ScopedChannelDirectOutbound?,
        private val peerOutbound: ScopedChannelPeerOutbound?,
    ) : ChannelRegistry {
        override fun <T> receive(key: ChannelKey<T>, handler: ChannelHandler<T>): Registration =
            receive(key, defaultScheduler, handler)

        override fun <T> receive(
            key: ChannelKey<T>,
            scheduler: DeliveryScheduler,
            handler: ChannelHandler<T>,
        ): Registration {
            // All checks run before a receiver is built, so a rejected call leaves the map
            // untouched.
            extensionScope.ensureUsable()
            check(!closed.get()) { "Play channel router is closed" }
            requireOwnedNamespace(identity, key.id)
            requireDirection(key.direction, sending = false)
            val receiver = Receiver(identity, extensionScope, key, scheduler, handler)
            // On a collision the new receiver never entered the map. The existing receiver keeps
            // the id.
            if (receivers.putIfAbsent(key.id, receiver) != null) {
                receiver.close()
                throw DuplicateChannelReceiverException(key.id)
            }
            // This re-check covers a close that ran between the earlier check and putIfAbsent and
            // cleared the map before this insert. remove(key, receiver) drops only this exact
            // receiver.
            if (closed.get()) {
                receivers.remove(key.id, receiver)
                receiver.close()
                error("Play channel router is closed")
            }
            // Removing by key and value keeps a stale registration from evicting a later receiver
            // registered under the same id.
            val registration = Registration {
                receivers.remove(key.id, receiver)
                receiver.close()
            }
            // The scope owns the registration from here. If the scope refuses it, the receiver is
            // removed and closed again.
            return ownOrRollback(extensionScope, registration)
        }

        override fun <T> sender(key: ChannelKey<T>): ScopedSender<T> {
            extensionScope.ensureUsable()
            check(!closed.get()) { "Play channel router is closed" }
            requireOwnedNamespace(identity, key.id)
            requireDirection(key.direction, sending = true)
            return object : ScopedSender<T> {
                override fun send(value: T): CompletionStage<*> =
                    encodeAndDispatch(value) { outbound.send(key, it) }

                override fun sendTo(recipient: UUID, value: T): CompletionStage<*> {
                    // Without a direct transport the send fails through a reported, already-failed
                    // stage instead of throwing.
                    val transport = directOutbound ?: return refuse(
                        UnsupportedOperationException(
                            "Channel ${key.id} cannot address one player from the $role role: " +
                                    "a client slice has exactly one peer",
                        ),
                    )
                    return encodeAndDispatch(value) { transport.sendTo(key, it, recipient) }
                }

                override fun sendTo(peer: PeerContext, value: T): CompletionStage<*> {
                    val transport = peerOutbound ?: return refuse(
                        UnsupportedOperationException(
                            "Channel ${key.id} has no peer-pinned transport for the $role role",
                        ),
                    )
                    return encodeAndDispatch(value) { transport.sendTo(key, it, peer) }
                }

                // All three send forms share this path: scope state, router flag, bounded encode,
                // then dispatch. Every failure is reported and returned as a failed stage.
                private fun encodeAndDispatch(
                    value: T,
                    dispatch: (Binary) -> CompletionStage<*>,
                ): CompletionStage<*> {
                    val observed = extensionScope.state
                    // Uses the same OPENING/ACTIVE rule as carriesChannelTraffic, but names the
                    // observed state in the exception.
                    if (observed != ScopeState.OPENING && observed != ScopeState.ACTIVE) {
                        return refuse(ScopeClosedException(extensionScope.id, observed))
                    }
                    if (closed.get()) return refuse(IllegalStateException("Play channel router is closed"))
                    return try {
                        // The output buffer is bounded by the key's maximumEncodedBytes. Codec
                        // errors and synchronous dispatch errors land in the catch below.
                        val output = BoundedOutput(key.maximumEncodedBytes)
                        key.codec.encode(value, output)
                        // whenComplete reports asynchronous transport failures, and the returned
                        // stage still completes with the transport's own result or failure.
                        dispatch(output.toBinary()).whenComplete { _, failure -> failure?.let(::report) }
                    } catch (failure: Throwable) {
                        // VirtualMachineError is rethrown rather than folded into a failed stage.
                        if (failure is VirtualMachineError) throw failure
                        refuse(failure)
                    }
                }

                private fun refuse(failure: Throwable): CompletionStage<*> {
                    report(failure)
                    return CompletableFuture.failedFuture<Any?>(failure)
                }

                private fun report(raw: Throwable) {
                    // A CompletionException is unwrapped to its cause, and kept as is only when
                    // that cause is null.
                    val failure = if (raw is CompletionException) raw.cause ?: raw else raw
                    try {
                        callbackFailures.report(identity, key.id, failure)
                    } catch (reporterFailure: Throwable) {
                        if (reporterFailure is VirtualMachineError) throw reporterFailure
                        // Java rejects self-suppression with IllegalArgumentException, so a
                        // reporter that rethrows the very failure it was given is not attached.
                        if (reporterFailure !== failure) {
                            failure.addSuppressed(reporterFailure)
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries the decoded value and its sending peer to the handler.
     */
    private data class ExtensionChannelMessage<T>(
        override val value: T,
        override val peer: PeerContext,
    ) : ChannelMessage<T>

    private inner class Receiver<T>(
        private val identity: ExtensionIdentity,
        private val extensionScope: RuntimeScope,
        private val key: ChannelKey<T>,
        private val scheduler: DeliveryScheduler,
        private val handler: ChannelHandler<T>,
    ) : Registration {
        /**
         * Flips to false once, on close, and never returns to true.
         */
        private val active = AtomicBoolean(true)
        private val pendingCallbacks = AtomicInteger()
        val configCapable: Boolean get() = key.configCapable

        fun dispatch(body: Binary, peer: PeerContext): Boolean {
            // Returns false before reserving a slot, so inactive receivers never consume backlog
            // capacity.
            if (!active.get() || !carriesChannelTraffic(extensionScope.state)) return false
            // The slot is reserved before decoding, so a full backlog rejects the frame without
            // decode work by throwing ChannelBackpressureException.
            reservePendingCallback()
            // This per-frame flag releases the slot exactly once. If the scheduler runs the task
            // inline and then throws, both the task's finally and the catch call release, but only
            // the first one decrements.
            val admission = AtomicBoolean(true)
            try {
                val input = body.boundedInputForCodec(
                    maximumEncodedBytes = key.maximumEncodedBytes,
                    maximumAllocationBytes = key.maximumDecodedAllocationBytes,
                )
                val value = key.codec.decode(input)
                // Trailing bytes after a successful decode make the frame fail.
                input.requireExhausted()
                scheduler.execute {
                    try {
                        // Checked again at run time because close or a scope change can happen
                        // after scheduling. A skipped message still frees its slot.
                        if (active.get() && carriesChannelTraffic(extensionScope.state)) {
                            handler.handle(ExtensionChannelMessage(value, peer))
                        }
                    } catch (failure: Throwable) {
                        // Handler failures go to the reporter and are not rethrown into the
                        // scheduler.
                        callbackFailures.report(identity, key.id, failure)
                    } finally {
                        releasePendingCallback(admission)
                    }
                }
                return true
            } catch (failure: Throwable) {
                // Decode or scheduling failures free the slot before propagating to dispatch's
                // caller.
                releasePendingCallback(admission)
                throw failure
            }
        }

        /** Admits at most 64 undelivered callbacks per receiver. */
        private fun reservePendingCallback() {
            // This is a CAS loop. At pending 63 the increment to 64 succeeds, and the next caller
            // sees 64 and throws. A lost CAS just retries with a fresh count.
            while (true) {
                val pending = pendingCallbacks.get()
                if (pending >= 64) {
                    throw ChannelBackpressureException(key.id)
                }
                if (pendingCallbacks.compareAndSet(pending, pending + 1)) return
            }
        }

        private fun releasePendingCallback(admission: AtomicBoolean) {
            if (admission.compareAndSet(true, false)) pendingCallbacks.decrementAndGet()
        }

        override fun close() {
            // Only deactivates. Removing the receiver from the map is left to the registration or
            // to the registry's close.
            active.set(false)
        }
    }

    private fun requireDirection(direction: ChannelDirection, sending: Boolean) {
        // A client may send anything but CLIENTBOUND and receive anything but SERVERBOUND, and the
        // server is the mirror. For example, a server receiving a CLIENTBOUND key fails require.
        val permitted = when (role) {
            LocalChannelRole.CLIENT -> if (sending) direction != ChannelDirection.CLIENTBOUND else direction != ChannelDirection.SERVERBOUND
            LocalChannelRole.SERVER -> if (sending) direction != ChannelDirection.SERVERBOUND else direction != ChannelDirection.CLIENTBOUND
        }
        require(permitted) {
            "Channel direction $direction does not permit ${if (sending) "send" else "receive"} for $role"
        }
    }

    private fun requireOwnedNamespace(identity: ExtensionIdentity, channel: ChannelId) {
        // The namespace is the text before the first ':', or the whole value if there is no colon.
        // For example, package "alpha:core" and channel "alpha:sync" share "alpha" and pass.
        val declaredNamespace = identity.packageId.value.substringBefore(':')
        val channelNamespace = channel.value.substringBefore(':')
        if (declaredNamespace != channelNamespace) {
            throw ChannelAuthorizationException(
                "${identity.packageId} may not declare channel $channel in another namespace",
            )
        }
    }

    /** Hands the registration to the scope; if that fails, closes it and rethrows. */
    private fun ownOrRollback(scope: RuntimeScope, registration: Registration): Registration =
        try {
            // Returns whatever the scope's own returns.
            scope.registrations.own(registration)
        } catch (failure: Throwable) {
            // A failure while closing is attached to the ownership failure as suppressed, so the
            // original failure stays the one thrown.
            runCatching { registration.close() }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        }
}

/**
 * True while a scope in this state carries channel traffic, that is while it is
 * opening or active.
 */
internal fun carriesChannelTraffic(state: ScopeState): Boolean = state == ScopeState.OPENING || state == ScopeState.ACTIVE
