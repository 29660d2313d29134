package dev.marrow.weave

/** Resolves the handlers behind one patching call of an injected module. */
public object Patching {
    /**
     * Volatile so an attacher installed on one thread is seen by calls on others.
     */
    @Volatile
    private var installed: Attacher? = null

    public fun install(attacher: Attacher) {
        installed = attacher
    }

    /**
     * Throws IllegalStateException until install has run; the latest install wins.
     */
    public val current: Attacher
        get() = installed
            ?: error(
                "a patching call ran before any weave runtime was installed; " +
                    "the host installs the module's sites before it runs the module's own code"
            )
}
