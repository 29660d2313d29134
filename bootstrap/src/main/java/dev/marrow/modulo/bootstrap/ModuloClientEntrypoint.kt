/*
 * Runs client initialization through the entry and context stored in HandoffHolder when both are
 * set; if either is missing it only logs that the handoff never happened.
 */
package dev.marrow.modulo.bootstrap

import dev.marrow.modulo.bootstrap.handoff.HandoffHolder
import net.fabricmc.api.ClientModInitializer

class ModuloClientEntrypoint : ClientModInitializer {
    override fun onInitializeClient() {
        val entry = HandoffHolder.entry
        val context = HandoffHolder.context
        if (entry != null && context != null) {
            entry.clientInit(context)
        } else {
            BootstrapLog.info("runtime never reached the handoff; vanilla client, no modulo")
        }
    }
}
