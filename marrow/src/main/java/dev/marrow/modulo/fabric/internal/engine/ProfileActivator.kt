package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.common.DeactivationReason
import dev.marrow.modulo.protocol.client.SyncProfileOffer

/**
 * Engine entry point for activating a sync profile from a `SyncProfileOffer`
 * and locally cached slices.
 */
internal interface ProfileActivator {
    fun activate(
        offer: SyncProfileOffer,
        slices: List<CachedSlice>,
        content: CachedContent,
    ): ActivationOutcome

    /**
     * Overload for activation without cached content, passing CachedContent.NONE.
     */
    fun activate(
        offer: SyncProfileOffer,
        slices: List<CachedSlice>,
    ): ActivationOutcome = activate(offer, slices, CachedContent.NONE)

    fun deactivate()

    /**
     * Reason-aware teardown. The default ignores the reason and calls [deactivate].
     */
    fun deactivate(reason: DeactivationReason) {
        // Implementations that need the reason must override this overload.
        deactivate()
    }
}
