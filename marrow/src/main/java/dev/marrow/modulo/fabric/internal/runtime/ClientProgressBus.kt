/*
 * Fans progress events out to every subscribed listener, and each subscription returns a handle
 * whose close removes that listener.
 */
package dev.marrow.modulo.fabric.internal.runtime

import java.util.concurrent.CopyOnWriteArrayList

internal class ClientProgressBus {
    /**
     * Copy-on-write lets publish iterate a snapshot while listeners subscribe or unsubscribe, even
     * from inside a callback.
     */
    private val listeners = CopyOnWriteArrayList<ClientProgressListener>()

    fun subscribe(listener: ClientProgressListener): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable { listeners.remove(listener) }
    }

    fun publish(event: ClientProgressEvent) {
        // A RuntimeException thrown by one listener is swallowed so later listeners still receive
        // the event.
        listeners.forEach { listener ->
            try { listener.onProgress(event) } catch (_: RuntimeException) {}
        }
    }
}
