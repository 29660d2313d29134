/*
 * Builds the client context for one extension by tying host services to that extension's runtime
 * scope. The schedulers and native ingress are each wrapped with the scope's registration owner.
 * When a client data store is opened, its release is registered with that same owner. Surfaces and
 * live data are looked up on each access through an optional live lane, keyed by the part of the
 * package id before the first colon, and fall back to the interface defaults. Without a data
 * store, every data call throws.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.client.ClientConnection
import dev.marrow.modulo.client.ClientContext
import dev.marrow.modulo.client.ClientLiveData
import dev.marrow.modulo.client.ClientSurfaceRegistry
import dev.marrow.modulo.common.ChannelRegistry
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.ExtensionLogger
import dev.marrow.modulo.common.PlatformAccess
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.RegistrationOwner
import dev.marrow.modulo.common.Scheduler
import dev.marrow.modulo.common.Scope
import dev.marrow.modulo.common.content.DataAccess
import dev.marrow.modulo.common.content.DataType
import dev.marrow.modulo.fabric.internal.live.ClientLiveLane
import dev.marrow.modulo.fabric.internal.storage.ClientExtensionStores
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.kernel.lifecycle.ScopeOwnedScheduler

/**
 * Per-extension [ClientContext].
 */
internal class SliceClientContext(
    override val identity: ExtensionIdentity,
    private val extensionScope: RuntimeScope,
    override val channels: ChannelRegistry,
    clientData: ClientExtensionStores?,
    nativeAccess: PlatformAccess,
    clientScheduler: Scheduler,
    renderScheduler: Scheduler,
    override val logger: ExtensionLogger,
    serverIdentityValue: String,
    private val nativeLifecycle: NativeLifecycle,
    private val liveLane: ClientLiveLane? = null,
) : ClientContext {
    /**
     * Scope and registrations are getters, so they read the current runtime scope instead of
     * caching a copy.
     */
    override val scope: Scope get() = extensionScope
    override val registrations: RegistrationOwner get() = extensionScope.registrations

    /**
     * The shared schedulers are never exposed directly. Each one is wrapped together with the
     * scope's registration owner.
     */
    override val clientScheduler: Scheduler =
        ScopeOwnedScheduler(clientScheduler, extensionScope.registrations)
    override val renderScheduler: Scheduler =
        ScopeOwnedScheduler(renderScheduler, extensionScope.registrations)
    override val connection: ClientConnection = SliceClientConnection(serverIdentityValue)
    /**
     * The ingress owner comes from the native lifecycle and is built from this identity and the
     * scope's registration owner.
     */
    override val nativeIngress: RegistrationOwner =
        nativeLifecycle.ingressOwner(identity, extensionScope.registrations)

    // Surfaces come from the live lane for this extension's package when one is
    // bound; otherwise the interface default applies.
    override val surfaces: ClientSurfaceRegistry
        get() =
            liveLane?.surfacesFor(identity.packageId.value.substringBefore(':'), extensionScope)
                ?: super.surfaces

    // Live data resolves through the same lane, falling back to the interface default.
    override val liveData: ClientLiveData
        get() =
            liveLane?.liveDataFor(identity.packageId.value.substringBefore(':'), extensionScope)
                ?: super.liveData

    @OptIn(ExperimentalModulo::class)
    override val native: PlatformAccess = nativeAccess

    /**
     * The store opens access for this identity and server identity, using a lookup built from the
     * scope. The handle's release callback is owned by the scope's registrations, and only the
     * access part is exposed.
     */
    override val data: DataAccess =
        clientData
            ?.accessFor(identity, serverIdentityValue, sliceClientDataLookup(extensionScope))
            ?.let { opened ->
                extensionScope.registrations.own(Registration(opened.release))
                opened.access
            }
            ?: object : DataAccess {
                // Used when clientData is null or accessFor returns null. get, set and remove all
                // throw IllegalStateException through error, with the same message.
                override fun <T> get(type: DataType<T>): T = error(CLIENT_DATA_UNAVAILABLE)

                override fun <T> set(
                    type: DataType<T>,
                    value: T,
                ) {
                    error(CLIENT_DATA_UNAVAILABLE)
                }

                override fun remove(type: DataType<*>) {
                    error(CLIENT_DATA_UNAVAILABLE)
                }
            }

    private companion object {
        private const val CLIENT_DATA_UNAVAILABLE = "The client data store is unavailable in this runtime assembly"
    }
}
