package dev.marrow.modulo.bootstrap.handoff

/**
 * The runtime's side of the handoff. The bootstrap loads the entry class from the runtime bundle, calls
 * [preLaunch] once the bundle is on the game class path and its mixins are registered, and Fabric's client
 * initializer calls [clientInit] later through [HandoffHolder].
 */
interface RuntimeEntry {
    fun preLaunch(context: HandoffContext)

    fun clientInit(context: HandoffContext)
}
