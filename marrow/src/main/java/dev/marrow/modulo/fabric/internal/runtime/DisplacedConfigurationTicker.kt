package dev.marrow.modulo.fabric.internal.runtime

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.multiplayer.ServerReconfigScreen
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl
import net.minecraft.network.Connection

/** Keeps a displaced configuration connection ticking and handles its disconnection once it closes. */
object DisplacedConfigurationTicker {
    /**
     * handleCloseNow passes work to the client thread through executeBlocking, so it can run on
     * another thread; volatile keeps the hold visible to both.
     */
    @Volatile
    private var held: Connection? = null

    /** Holds [connection] for ticking. */
    fun hold(connection: Connection) {
        held = connection
    }

    /** Clears the hold only if it is [connection]. */
    fun release(connection: Connection) {
        // Identity check, so releasing an older connection never clears a newer hold.
        if (held === connection) held = null
    }

    /**
     * Handles the disconnection of a closed, held configuration connection on the client thread,
     * waiting for it to run, unless the close was a local abort.
     */
    fun handleCloseNow(minecraft: Minecraft) {
        val connection = held ?: return
        if (connection.isConnected) return
        // A connection that has left configuration is dropped without handling its disconnection.
        if (connection.packetListener !is ClientConfigurationPacketListenerImpl) {
            release(connection)
            return
        }
        // Closed but without disconnection details yet: the hold stays, so a later call or tick
        // can still handle it.
        if (connection.disconnectionDetails == null) return
        // Released before handling, so a later tick does not handle the same close again.
        release(connection)
        if (locallyAborted(connection)) return
        minecraft.executeBlocking { connection.handleDisconnection() }
    }

    /** Whether the connection closed with the local abort reason. */
    private fun locallyAborted(connection: Connection): Boolean =
        connection.disconnectionDetails?.reason() === ConnectScreen.ABORT_CONNECTION

    /**
     * Ticks the held configuration connection while no connect or reconfiguration screen is shown,
     * and handles its disconnection once it closes.
     */
    fun tick(minecraft: Minecraft) {
        val connection = held ?: return
        if (connection.packetListener !is ClientConfigurationPacketListenerImpl) {
            release(connection)
            return
        }
        val screen = minecraft.gui.screen()
        // Outside these screens, this ticker drives the connection itself.
        if (screen !is ConnectScreen && screen !is ServerReconfigScreen) {
            if (connection.isConnected) {
                connection.tick()
            } else if (connection.disconnectionDetails != null) {
                release(connection)
                if (!locallyAborted(connection)) connection.handleDisconnection()
            }
            return
        }
        // While a connect or reconfiguration screen is shown, a closed connection is only
        // released, never handled here.
        if (!connection.isConnected) release(connection)
    }
}
