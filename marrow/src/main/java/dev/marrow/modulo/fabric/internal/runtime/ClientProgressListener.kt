/*
 * Callback that receives each published progress event, and as a fun interface it can be written
 * as a lambda.
 */
package dev.marrow.modulo.fabric.internal.runtime

internal fun interface ClientProgressListener {
    fun onProgress(event: ClientProgressEvent)
}
