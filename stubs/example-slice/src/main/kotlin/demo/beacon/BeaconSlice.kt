// Stand-in: the small example client extension (a "slice", as a server's mod would ship one) that the server stand-in offers.
package demo.beacon

import dev.marrow.modulo.client.ClientContext
import dev.marrow.modulo.client.ClientSlice
import dev.marrow.modulo.common.Codecs
import dev.marrow.modulo.common.configChannel
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.common.content.DataType

/**
 * Opens the `demo:echo` channel and answers each server message on it, counts its visits in the
 * per-server DataAccess, and opens the live surface `demo:sign` that the server paints.
 */
object BeaconSlice : ClientSlice {
    val ECHO = configChannel("demo:echo", Codecs.STRING)
    val VISITS = DataType("demo:visits", 1, Codecs.INT)
    val SIGN = ContentKey("demo:sign")

    override fun activate(context: ClientContext) {
        val visits = (context.data.get(VISITS) ?: 0) + 1
        context.data.set(VISITS, visits)
        println("[demo:beacon] activated, visit $visits to this server")
        val echo = context.channels.sender(ECHO)
        context.channels.receive(ECHO) { message ->
            println("[demo:beacon] server says: ${message.value}")
            echo.send("echo of '${message.value}' (visit $visits)").whenComplete { _, failure ->
                if (failure != null) println("[demo:beacon] answer not sent: $failure")
            }
        }
        val surface = context.surfaces.surface(SIGN, 4, 4)
        println("[demo:beacon] live surface ${surface.textureId} ${surface.width}x${surface.height}")
    }
}
