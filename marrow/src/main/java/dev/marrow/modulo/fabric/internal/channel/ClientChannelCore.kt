/*
 * Builds per-extension client channel registries and sends their outbound messages through
 * attached routers. Each send is queued on the delivery scheduler and runs only while the
 * extension scope is OPENING or ACTIVE. Otherwise the returned future fails with
 * ScopeClosedException. Broadcast sends go to every router whose receives check accepts the
 * channel. Peer sends go only to the router carried by a ClientServerPeer.
 */
package dev.marrow.modulo.fabric.internal.channel

import dev.marrow.modulo.common.ChannelId
import dev.marrow.modulo.common.ChannelKey
import dev.marrow.modulo.common.ChannelRegistry
import dev.marrow.modulo.common.DeliveryScheduler
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.PeerContext
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.ScopeClosedException
import dev.marrow.modulo.common.ScopeState
import dev.marrow.modulo.kernel.channel.LocalChannelRole
import dev.marrow.modulo.kernel.channel.ScopedChannelRegistry
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.protocol.Binary
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

internal class ClientChannelCore(
    private val warning: (String, Throwable?) -> Unit,
) : Registration, ClientChannelRegistryFactory {

    /**
     * Set once by close. After that, attach rejects new routers and any later close does nothing.
     */
    private val closed = AtomicBoolean()
    /**
     * A copy-on-write list, so fanOut iterates a snapshot while attach may add routers
     * concurrently.
     */
    private val routers = CopyOnWriteArrayList<ClientChannelRouter>()
    /**
     * Failures in channel callbacks are passed to warning with the extension's package id and
     * channel, not rethrown.
     */
    internal val channels = ScopedChannelRegistry(LocalChannelRole.CLIENT) { identity, channel, failure ->
        warning("Channel callback failed for ${identity.packageId} on $channel", failure)
    }

    fun attach(router: ClientChannelRouter) {
        check(!closed.get()) { "Client channel core is closed" }
        routers.add(router)
    }

    override fun create(
        identity: ExtensionIdentity,
        extensionScope: RuntimeScope,
        defaultScheduler: DeliveryScheduler,
    ): ChannelRegistry = @Suppress("UNCHECKED_CAST") channels.forExtension(
        identity = identity,
        extensionScope = extensionScope,
        defaultScheduler = defaultScheduler,
        outbound = { key, payload -> fanOut(extensionScope, defaultScheduler, key, payload) as CompletionStage<Void> },
        peerOutbound = { key, payload, peer -> pinned(extensionScope, defaultScheduler, key, payload, peer) as CompletionStage<Void> },
    )

    private fun fanOut(
        extensionScope: RuntimeScope,
        scheduler: DeliveryScheduler,
        key: ChannelKey<*>,
        payload: Binary,
    ): CompletionStage<Void?> = onScheduler(scheduler, extensionScope) {
        val id = ChannelId(key.id.value)
        val targets = routers.filter { it.receives(id) }
        // With no matching router, the send still succeeds and nothing is delivered.
        if (targets.isEmpty()) {
            CompletableFuture.completedFuture(null)
        } else {
            // The combined future fails if any router send fails. For example, with two targets
            // and one failure, the caller sees that failure.
            CompletableFuture.allOf(
                *targets.map { it.send(key, payload).toCompletableFuture() }.toTypedArray(),
            )
        }
    }

    private fun pinned(
        extensionScope: RuntimeScope,
        scheduler: DeliveryScheduler,
        key: ChannelKey<*>,
        payload: Binary,
        peer: PeerContext,
    ): CompletionStage<Void?> = onScheduler(scheduler, extensionScope) {
        // Any other PeerContext carries no router here, so it yields a failed future instead of a
        // thrown exception.
        if (peer !is ClientServerPeer) {
            CompletableFuture.failedFuture(
                IllegalArgumentException("Peer does not originate from this client runtime"),
            )
        } else {
            peer.router.send(key, payload, peer)
        }
    }

    private fun onScheduler(
        scheduler: DeliveryScheduler,
        extensionScope: RuntimeScope,
        action: () -> CompletionStage<Void?>,
    ): CompletionStage<Void?> {
        // The future is returned at once and completed later by the scheduled task.
        val result = CompletableFuture<Void?>()
        try {
            scheduler.execute {
                try {
                    val state = extensionScope.state
                    // The state is read when the task runs, not when it is queued. A scope closed
                    // in between still fails the send.
                    if (state != ScopeState.OPENING && state != ScopeState.ACTIVE) {
                        result.completeExceptionally(ScopeClosedException(extensionScope.id, state))
                    } else {
                        action().whenComplete { _, failure ->
                            if (failure == null) result.complete(null)
                            else result.completeExceptionally(failure)
                        }
                    }
                } catch (failure: Throwable) {
                    // Exceptions from reading the state or from action itself fail the future
                    // instead of escaping into the scheduler.
                    result.completeExceptionally(failure)
                }
            }
        } catch (failure: Throwable) {
            // If execute itself throws, the caller gets a failed future rather than the exception.
            result.completeExceptionally(failure)
        }
        return result
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        channels.close()
    }
}
