package dev.marrow.modulo.client

import dev.marrow.modulo.common.ChannelRegistry
import dev.marrow.modulo.common.ExtensionContext
import dev.marrow.modulo.common.PlatformAccess
import dev.marrow.modulo.common.RegistrationOwner
import dev.marrow.modulo.common.Scheduler
import dev.marrow.modulo.common.content.DataAccess

/**
 * The subject of a client extension's handler.
 */
interface ClientContext : ExtensionContext {

    /** The client's connection. */
    val connection: ClientConnection

    val channels: ChannelRegistry

    /** Delivery on the client's main thread. */
    val clientScheduler: Scheduler

    /** Delivery on the render thread. */
    val renderScheduler: Scheduler

    /**
     * The members below with throwing default getters must be overridden once activated or
     * committed; reading them earlier throws UnsupportedOperationException.
     */
    val native: PlatformAccess

    /**
     * The native-ingress registration lane for this client stage; bound at
     * activation.
     */
    val nativeIngress: RegistrationOwner
        get() = throw UnsupportedOperationException("The native-ingress lane binds at activation")

    /**
     * This is the full accessor; liveData exposes only its subscribable subset and binds later, at
     * activation.
     */
    val data: DataAccess

    /** GUI and HUD surfaces for the live lane; bound at activation. */
    val surfaces: ClientSurfaceRegistry
        get() = throw UnsupportedOperationException("The live lane binds at activation")

    /** The subscribable subset of the data accessor; bound at activation. */
    val liveData: ClientLiveData
        get() = throw UnsupportedOperationException("The live lane binds at activation")

    /** Committed-content lookup; bound after commit. */
    val content: ClientContentLookup
        get() = throw UnsupportedOperationException("The content lookup binds after commit")
}
