/*
 * Routes incoming channel bodies through one shared map of receivers, keyed by channel id, and
 * builds senders that encode values and hand them to outbound transports. Extensions reach it
 * through the views returned by forExtension. Each view checks scope, router state, namespace,
 * direction and its own receiver cap before inserting a Receiver into the shared map. Each
 * inserted Receiver is handed to the extension scope as a Registration. Incoming dispatch looks up
 * that Receiver, which checks the schema version, reserves a pending slot, decodes and schedules
 * the handler. Closing the router sets a shared flag that every registration, send and dispatch
 * path reads, then closes and drops all receivers.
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
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Routes play-channel bodies to the receivers registered by extensions and
 * hands out scoped senders for them.
 *
 * Role discriminates direction: on the client or server router, which
 * directions may be sent or received follows that router's own role.
 *
 * Each receiver decodes an incoming body with [ChannelKey.codec] through
 * [Binary.boundedInputForCodec], bounded by [ChannelKey.maximumEncodedBytes]
 * and [ChannelKey.maximumDecodedAllocationBytes], and requires the input to be
 * fully consumed.
 */
internal class ScopedChannelRegistry(
    private val role: LocalChannelRole,
    private val callbackFailures: ChannelCallbackFailureReporter,
) : Registration {
    /**
     * Shared by every extension view, so a channel id has at most one receiver across all
     * extensions, not one per extension.
     */
    private val receivers = ConcurrentHashMap<ChannelId, Receiver<*>>()
    private val closed = AtomicBoolean()

    /**
     * Each call builds a new view with its own receiver counter, so the 128-receiver cap applies
     * per returned view. A null direct or peer outbound makes the matching sendTo overload return
     * a failed stage.
     */
    fun forExtension(
        identity: ExtensionIdentity,
        extensionScope: RuntimeScope,
        defaultScheduler: DeliveryScheduler,
        outbound: ScopedChannelOutbound,
        directOutbound: ScopedChannelDirectOutbound? = null,
        peerOutbound: ScopedChannelPeerOutbound? = null,
    ): ChannelRegistry = ExtensionRegistry(
        identity,
        extensionScope,
        defaultScheduler,
        outbound,
        directOutbound,
        peerOutbound,
    )

    /**
     * Passes the array through Binary.copyOf and delegates to the Binary overload.
     */
    fun dispatch(
        channel: ChannelId,
        schemaVersion: Int,
        body: ByteArray,
        peer: PeerContext,
    ): Boolean = dispatch(channel, schemaVersion, Binary.copyOf(body), peer)

    /**
     * Returns `true` when a registered, active receiver owns [channel] and
     * scheduled the decoded body for delivery; `false` when the router is
     * closed or no active receiver takes it. A schema version mismatch throws.
     */
    fun dispatch(
        channel: ChannelId,
        schemaVersion: Int,
        body: Binary,
        peer: PeerContext,
    ): Boolean {
        // Checked before the lookup, so a closed router reports false even while close is still
        // clearing the map.
        if (closed.get()) {
            return false
        }

        // An absent id yields false. Receiver.dispatch can also return false, or throw on a schema
        // mismatch, backpressure, decode failure or scheduler rejection.
        return receivers[channel]?.dispatch(schemaVersion, body, peer) ?: false
    }

    /**
     * Dispatches one configuration-lane body to the receiver owning
     * [channel], reporting whether the id owns a delivered dispatch, a
     * registered receiver that is play-only, or no receiver at all.
     */
    fun dispatchConfigLane(
        channel: ChannelId,
        schemaVersion: Int,
        body: Binary,
        peer: PeerContext,
    ): ConfigLaneDispatch {
        // A closed router reports the same result as an id with no receiver.
        if (closed.get()) {
            return ConfigLaneDispatch.UNKNOWN_CHANNEL
        }

        val receiver = receivers[channel] ?: return ConfigLaneDispatch.UNKNOWN_CHANNEL
        // Checked before dispatch, so a play-only receiver never decodes a configuration-lane body
        // or takes a pending slot for it.
        if (!receiver.configCapable) {
            return ConfigLaneDispatch.PLAY_ONLY_CHANNEL
        }
        // A receiver that is inactive, or whose scope no longer carries traffic, is reported the
        // same as an absent id.
        return if (receiver.dispatch(schemaVersion, body, peer)) {
            ConfigLaneDispatch.DELIVERED
        } else {
            ConfigLaneDispatch.UNKNOWN_CHANNEL
        }
    }

    override fun close() {
        // Only the first caller proceeds. Closing each receiver runs its onClosed, which returns
        // that receiver's slot to its view's counter.
        if (!closed.compareAndSet(false, true)) {
            return
        }

        receivers.values.forEach(Receiver<*>::close)
        receivers.clear()
    }

    /**
     * The typed handler surface exposed to extension code, bound to one
     * extension's identity and scope.
     */
    private inner class ExtensionRegistry(
        private val identity: ExtensionIdentity,
        private val extensionScope: RuntimeScope,
        private val defaultScheduler: DeliveryScheduler,
        private val outbound: ScopedChannelOutbound,
        private val directOutbound: ScopedChannelDirectOutbound?,
        private val peerOutbound: ScopedChannelPeerOutbound?,
    ) : ChannelRegistry {
        /**
         * Incremented by receive and decremented once per receiver through its onClosed, so it
         * counts this view's live receivers.
         */
        private val receiverCount = AtomicInteger()

        override fun <T : Any> receive(
            key: ChannelKey<T>,
            handler: ChannelHandler<T>,
        ): Registration = receive(key, defaultScheduler, handler)

        override fun <T : Any> receive(
            key: ChannelKey<T>,
            scheduler: DeliveryScheduler,
            handler: ChannelHandler<T>,
        ): Registration {
            // All validation runs before a receiver slot is counted, so a rejected call leaves the
            // count unchanged.
            extensionScope.ensureUsable()
            check(!closed.get()) { "Play channel router is closed" }
            requireOwnedNamespace(identity, key.id)
            requireDirection(direction = key.direction, sending = false)
            // The slot is reserved by incrementing before the check. With 128 registered, the next
            // call sees 129, decrements back to 128 and throws.
            val count = receiverCount.incrementAndGet()
            if (count > 128) {
                receiverCount.decrementAndGet()
                error("${identity.packageId} exceeds 128 play receivers")
            }

            val receiver = Receiver(identity, extensionScope, key, scheduler, handler) {
                receiverCount.decrementAndGet()
            }
            // A duplicate id is rejected whichever extension holds it. Closing the new receiver
            // first returns its slot.
            if (receivers.putIfAbsent(key.id, receiver) != null) {
                receiver.close()
                throw DuplicateChannelReceiverException(key.id)
            }
            // Covers a close that runs between the earlier check and the put. That close may
            // already have cleared the map, leaving this receiver where the router would never
            // close it.
            if (closed.get()) {
                receivers.remove(key.id, receiver)
                receiver.close()
                error("Play channel router is closed")
            }

            // remove(key, value) only drops the entry if it is still this receiver, so a later
            // registration under the same id is not evicted.
            val registration = Registration {
                receivers.remove(key.id, receiver)
                receiver.close()
            }
            return ownOrRollback(extensionScope, registration)
        }

        override fun <T : Any> sender(key: ChannelKey<T>): ScopedSender<T> {
            extensionScope.ensureUsable()
            check(!closed.get()) { "Play channel router is closed" }
            requireOwnedNamespace(identity, key.id)
            requireDirection(direction = key.direction, sending = true)

            // Scope usability and direction are checked once, when the sender is created. Each
            // send re-checks the scope state and the router flag in encodeAndDispatch.
            return object : ScopedSender<T> {
                override fun send(value: T): CompletionStage<*> =
                    encodeAndDispatch(value) { body ->
                        outbound.send(key, body)
                    }

                override fun sendTo(recipient: UUID, value: T): CompletionStage<*> {
                    // A missing transport becomes a reported, failed stage rather than a thrown
                    // exception.
                    val direct = directOutbound ?: return refuse(
                        UnsupportedOperationException(
                            "Channel ${key.id} cannot address one player from the $role role: " +
                                "a client slice has exactly one peer",
                        ),
                    )
                    return encodeAndDispatch(value) { body ->
                        direct.sendTo(key, body, recipient)
                    }
                }

                override fun sendTo(peer: PeerContext, value: T): CompletionStage<*> {
                    val pinned = peerOutbound ?: return refuse(
                        UnsupportedOperationException(
                            "Channel ${key.id} has no peer-pinned transport for the $role role",
                        ),
                    )
                    return encodeAndDispatch(value) { body ->
                        pinned.sendTo(key, body, peer)
                    }
                }

                private fun encodeAndDispatch(
                    value: T,
                    dispatch: (Binary) -> CompletionStage<*>,
                ): CompletionStage<*> {
                    // The state is read once, so the exception names exactly the state that was
                    // tested.
                    val observed = extensionScope.state
                    if (observed != ScopeState.OPENING && observed != ScopeState.ACTIVE) {
                        return refuse(ScopeClosedException(extensionScope.id, observed))
                    }
                    if (closed.get()) {
                        return refuse(IllegalStateException("Play channel router is closed"))
                    }
                    return try {
                        // Encoder failures, output past maximumEncodedBytes, and exceptions the
                        // transport throws synchronously all end in refuse as failed stages.
                        val output = BoundedOutput(key.maximumEncodedBytes)
                        key.codec.encode(value, output)
                        dispatch(output.toBinary())
                    } catch (failure: Throwable) {
                        // VirtualMachineError is rethrown rather than turned into a failed stage.
                        if (failure is VirtualMachineError) {
                            throw failure
                        }
                        refuse(failure)
                    }
                }

                // Reports the failure first, then returns it as a failed future. A reporter
                // exception is attached as suppressed unless it is the same object.
                private fun refuse(failure: Throwable): CompletionStage<*> {
                    try {
                        callbackFailures.report(identity, key.id, failure)
                    } catch (reporterFailure: Throwable) {
                        if (reporterFailure is VirtualMachineError) {
                            throw reporterFailure
                        }
                        if (reporterFailure !== failure) {
                            failure.addSuppressed(reporterFailure)
                        }
                    }
                    return CompletableFuture.failedFuture(failure)
                }
            }
        }
    }

    /**
     * Wraps one registered handler. The active flag gates delivery, and the pending counter limits
     * queued callbacks.
     */
    private inner class Receiver<T : Any>(
        private val identity: ExtensionIdentity,
        private val extensionScope: RuntimeScope,
        private val key: ChannelKey<T>,
        private val scheduler: DeliveryScheduler,
        private val handler: ChannelHandler<T>,
        private val onClosed: () -> Unit,
    ) : Registration {
        private val active = AtomicBoolean(true)
        private val pendingCallbacks = AtomicInteger()

        val configCapable: Boolean get() = key.configCapable

        fun dispatch(schemaVersion: Int, body: Binary, peer: PeerContext): Boolean {
            // An inactive receiver, or a scope that is not opening or active, returns false before
            // the schema version is even checked.
            if (!active.get() || !extensionScope.state.carriesChannelTraffic()) {
                return false
            }
            // A mismatch throws IllegalArgumentException from require, and dispatch passes it on
            // to the caller.
            val accepted = schemaVersion == key.id.schemaVersion
            require(accepted) {
                "Channel ${key.id} received schema v$schemaVersion"
            }

            // The slot is reserved before decoding, so decoding counts toward the limit. The
            // admission flag releases the slot exactly once, from either the task's finally or the
            // outer catch.
            reservePendingCallback()
            val admission = AtomicBoolean(true)
            try {
                val input = body.boundedInputForCodec(
                    maximumEncodedBytes = key.maximumEncodedBytes,
                    maximumDecodedAllocationBytes = key.maximumDecodedAllocationBytes,
                )
                val value = key.codec.decode(input)
                // Trailing bytes after a decoded value are rejected rather than ignored.
                input.requireExhausted()
                scheduler.execute {
                    try {
                        // Re-checked when the task runs, because the receiver may close or the
                        // scope may leave the active states after scheduling.
                        if (active.get() && extensionScope.state.carriesChannelTraffic()) {
                            handler.handle(ExtensionChannelMessage(value, peer))
                        }
                    } catch (failure: Throwable) {
                        // Handler failures are reported here and are not passed on to the
                        // scheduler.
                        callbackFailures.report(identity, key.id, failure)
                    } finally {
                        releasePendingCallback(admission)
                    }
                }
            } catch (failure: Throwable) {
                // Decode, exhaustion or scheduling failures return the slot and propagate to
                // dispatch's caller.
                releasePendingCallback(admission)
                throw failure
            }
            return true
        }

        // At most 64 callbacks may be queued per receiver at once.
        private fun reservePendingCallback() {
            // Compare-and-set loop. At 63 pending, one racing caller moves the count to 64, and
            // the next caller sees 64 and throws.
            while (true) {
                val pending = pendingCallbacks.get()
                if (pending >= 64) {
                    throw ChannelBackpressureException(key.id)
                }
                if (pendingCallbacks.compareAndSet(pending, pending + 1)) {
                    return
                }
            }
        }

        private fun releasePendingCallback(admission: AtomicBoolean) {
            // A compare-and-set on the per-dispatch flag makes a second release call a no-op.
            if (admission.compareAndSet(true, false)) {
                pendingCallbacks.decrementAndGet()
            }
        }

        override fun close() {
            // Only clears active and returns the view slot. Removing the map entry is left to the
            // registration or to the router's close, and already scheduled tasks still release
            // their slots.
            if (active.compareAndSet(true, false)) {
                onClosed()
            }
        }
    }

    private data class ExtensionChannelMessage<T : Any>(
        override val value: T,
        override val peer: PeerContext,
    ) : ChannelMessage<T>

    private fun requireDirection(direction: ChannelDirection, sending: Boolean) {
        /**
         * Each role rejects only the direction pointing at itself when sending, and only the
         * direction pointing away when receiving. For example, a SERVER router given a CLIENTBOUND
         * key to receive throws IllegalArgumentException.
         */
        val permitted = when (role) {
            LocalChannelRole.CLIENT -> if (sending) {
                direction != ChannelDirection.CLIENTBOUND
            } else {
                direction != ChannelDirection.SERVERBOUND
            }
            LocalChannelRole.SERVER -> if (sending) {
                direction != ChannelDirection.SERVERBOUND
            } else {
                direction != ChannelDirection.CLIENTBOUND
            }
        }
        require(permitted) {
            "Channel direction $direction does not permit ${if (sending) "send" else "receive"} for $role"
        }
    }

    private fun requireOwnedNamespace(identity: ExtensionIdentity, channel: ChannelId) {
        // Compares the text before the first ':'. A value without a colon compares whole. For
        // example, package "acme:tools" may declare "acme:ping" but not "other:ping".
        val owner = identity.packageId.value.substringBefore(':')
        val namespace = channel.value.substringBefore(':')
        if (owner != namespace) {
            throw ChannelAuthorizationException(
                "${identity.packageId} may not declare channel $channel in another namespace",
            )
        }
    }

    private fun ownOrRollback(scope: RuntimeScope, registration: Registration): Registration =
        try {
            // If ownership fails, the registration is closed, which removes the receiver and
            // returns its slot. Any close failure is attached as suppressed before the original
            // failure is rethrown.
            scope.registrations.own(registration)
        } catch (failure: Throwable) {
            runCatching { registration.close() }
                .exceptionOrNull()
                ?.let(failure::addSuppressed)
            throw failure
        }
}

/**
 * True while a scope in this state carries channel traffic, that is while it is
 * opening or active.
 */
internal fun ScopeState.carriesChannelTraffic(): Boolean = this == ScopeState.OPENING || this == ScopeState.ACTIVE
