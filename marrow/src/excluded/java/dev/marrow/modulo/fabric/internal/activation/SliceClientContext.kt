package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.client.ClientConnection
import dev.marrow.modulo.client.ClientContentLookup
import dev.marrow.modulo.client.ClientContext
import dev.marrow.modulo.client.ClientLiveData
import dev.marrow.modulo.client.ClientSurfaceRegistry
import dev.marrow.modulo.common.ChannelRegistry
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.ExtensionLogger
import dev.marrow.modulo.common.PlatformAccess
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
 * The client context of one extension, bound to its runtime scope.
 *
 * Schedulers and the native-ingress owner are tied to the scope's
 * registrations; the client store checks the scope on each use.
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
    /** The live-data lane for server surfaces; without one the defaults apply. */
    private val liveLane: ClientLiveLane? = null,
) : ClientContext {

    private companion object {
        private const val CLIENT_DATA_UNAVAILABLE =
            "The client data store is unavailable in this runtime assembly"
    }

    /** Supplies the content lookup; without one, or when it yields null, the default applies. */
    internal var contentLookupProvider: (() -> ClientContentLookup?)? = null

    /**
     * The initializer reads the constructor parameter of the same name, not this property. The
     * wrapper is built once and shares the scope's registrations with the render scheduler.
     */
    override val clientScheduler: Scheduler =
        ScopeOwnedScheduler(clientScheduler, extensionScope.registrations)

    override val renderScheduler: Scheduler =
        ScopeOwnedScheduler(renderScheduler, extensionScope.registrations)

    /** Reports the server identity this context was created with. */
    override val connection: ClientConnection = object : ClientConnection {
        // This is fixed at construction. The same value is passed to the client store lookup
        // below, so the connection and the data name one server.
        override val serverIdentity = serverIdentityValue
    }

    /** Ingress owner for this identity, tied to the runtime scope's registrations. */
    override val nativeIngress: RegistrationOwner =
        nativeLifecycle.ingressOwner(identity, extensionScope.registrations)

    /** Shared native-access port. */
    override val native: PlatformAccess = nativeAccess

    /**
     * The per-extension client store for this server identity, checking the
     * runtime scope on use. Without a store every access fails.
     */
    override val data: DataAccess =
        clientData?.accessFor(identity, serverIdentityValue, extensionScope::ensureUsable)
            ?: object : DataAccess {
                // The fallback fails on each call rather than at construction. A context without a
                // store can still be created and used for everything except data.
                override fun <T : Any> get(type: DataType<T>): T =
                    throw IllegalStateException(CLIENT_DATA_UNAVAILABLE)
                override fun <T : Any> set(type: DataType<T>, value: T) {
                    throw IllegalStateException(CLIENT_DATA_UNAVAILABLE)
                }
                override fun remove(type: DataType<*>) {
                    throw IllegalStateException(CLIENT_DATA_UNAVAILABLE)
                }
            }

    /** Server surfaces from the live lane, or the default without one. */
    override val surfaces: ClientSurfaceRegistry
        get() = liveLane?.surfacesFor(
            identity.packageId.value.substringBefore(':'), extensionScope,
        ) ?: super.surfaces

    /** Live data from the live lane, or the default without one. */
    override val liveData: ClientLiveData
        get() = liveLane?.liveDataFor(
            identity.packageId.value.substringBefore(':'), extensionScope,
        ) ?: super.liveData

    /**
     * Like surfaces and liveData, this is resolved on every read. A provider assigned after
     * construction takes effect, and nothing is cached.
     */
    override val content: ClientContentLookup
        get() = contentLookupProvider?.invoke() ?: super.content

    /**
     * This is the same scope the schedulers, the ingress owner and the store checks were bound to.
     */
    override val scope: Scope get() = extensionScope
    override val registrations get() = extensionScope.registrations
}
