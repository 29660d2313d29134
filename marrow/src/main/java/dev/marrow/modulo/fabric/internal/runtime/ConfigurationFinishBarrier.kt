package dev.marrow.modulo.fabric.internal.runtime

// Holds back the first candidate until it is replayed; everything else is held while one is pending.
internal class ConfigurationFinishBarrier<T : Any> {
    private var held: T? = null
    private var replaying: T? = null

    fun intercept(candidate: T, shouldHold: Boolean): Boolean {
        // Identity match is the held candidate's replay: it passes once and resets the barrier.
        if (replaying === candidate) {
            replaying = null
            held = null
            return false
        }
        // While one is held, all others are held too, regardless of shouldHold.
        if (held != null) return true
        if (!shouldHold) return false
        held = candidate
        return true
    }

    fun beginReplay(candidate: T): Boolean {
        if (held !== candidate) return false
        replaying = candidate
        return true
    }

    fun clear() {
        held = null
        replaying = null
    }
}
