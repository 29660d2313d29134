/*
 * Holds the close action of each runtime resource started so far. rollback passes the actions that
 * are set, together with the startup failure, to rollbackFabricRuntimeResources and never returns.
 */
package dev.marrow.modulo.fabric.internal.runtime

internal class FabricStartupOwnership {
    var networking: (() -> Unit)? = null
    var syncOverlay: (() -> Unit)? = null
    var patches: (() -> Unit)? = null
    var processScope: (() -> Unit)? = null
    var deadlines: (() -> Unit)? = null
    var worker: (() -> Unit)? = null
    var productionCache: (() -> Unit)? = null
    var clientData: (() -> Unit)? = null
    var diagnostics: (() -> Unit)? = null

    fun rollback(startupFailure: Throwable): Nothing {
        // Unset actions are dropped by listOfNotNull, and the rest are grouped before patches,
        // patches alone, and after patches, keeping the order in which they are listed here.
        rollbackFabricRuntimeResources(
            startupFailure = startupFailure,
            beforePatches = listOfNotNull(networking, syncOverlay),
            closePatches = patches,
            afterPatches = listOfNotNull(
                processScope,
                deadlines,
                worker,
                productionCache,
                clientData,
                diagnostics,
            ),
        )
    }
}
