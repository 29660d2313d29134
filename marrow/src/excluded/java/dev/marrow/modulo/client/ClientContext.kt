package dev.marrow.modulo.client

import dev.marrow.modulo.common.ChannelRegistry
import dev.marrow.modulo.common.ExtensionContext
import dev.marrow.modulo.common.PlatformAccess
import dev.marrow.modulo.common.RegistrationOwner
import dev.marrow.modulo.common.Scheduler
import dev.marrow.modulo.common.content.DataAccess

/**
 * The scoped handle for registering a Modulo client capability during activation.
 */
public interface ClientContext : ExtensionContext {
    /** The server-connection manager for this client activation. */
    override val connection: ClientConnection

    /** Registers client receivers through the channel registry. */
    override val channels: ChannelRegistry

    /** The client scheduler. */
    override val clientScheduler: Scheduler

    /** The render scheduler. */
    override val renderScheduler: Scheduler

    /** The native boundary for this client side. */
    override val native: PlatformAccess

    /** The native-ingress registration owner. */
    public val nativeIngress: RegistrationOwner
        get() = throw UnsupportedOperationException("The native-ingress lane binds at activation")

    /** Data acquisition and watching for client consumers. */
    override val data: DataAccess

    /** The render-surface registry. */
    public val surfaces: ClientSurfaceRegistry
        get() = throw UnsupportedOperationException("The live lane binds at activation")

    /** Live-content subscriptions for this client. */
    public val liveData: ClientLiveData
        get() = throw UnsupportedOperationException("The live lane binds at activation")
}
