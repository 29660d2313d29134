/*
 * Defines an asynchronous gate that takes a profile offer and answers with a stage yielding an
 * activation permission.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.protocol.client.SyncProfileOffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import kotlin.jvm.JvmField

/** Obtains approval before activation. */
internal fun interface ActivationBarrier {
    fun await(offer: SyncProfileOffer): CompletionStage<ActivationPermission>

    companion object {
        @JvmField
        val ALLOW: ActivationBarrier =
            ActivationBarrier { CompletableFuture.completedFuture(ActivationPermission.Allowed) }
    }
}
