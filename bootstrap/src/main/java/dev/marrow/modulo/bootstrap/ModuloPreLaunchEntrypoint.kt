/*
 * Forwards the Fabric pre-launch callback unchanged to ModuloBootstrap.preLaunch.
 */
package dev.marrow.modulo.bootstrap

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint

class ModuloPreLaunchEntrypoint : PreLaunchEntrypoint {
    override fun onPreLaunch() {
        ModuloBootstrap.preLaunch()
    }
}
