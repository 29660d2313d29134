package dev.marrow.weave.engine

import dev.marrow.weave.bootstrap.AccessFlagWidening
import java.lang.instrument.ClassFileTransformer
import java.security.ProtectionDomain
import java.util.concurrent.ConcurrentHashMap

/**
 * Applies [AccessFlagWidening.widenAll] to every class loaded under one of the
 * given internal package prefixes. Redefinitions are left untouched.
 *
 * A per-class failure is reported once through [reportFailure] and never
 * interferes with the load: the class is then loaded unchanged.
 */
internal class GameClassWidenAllTransformer(
    private val prefixes: List<String>,
    private val reportFailure: (className: String, failure: Throwable) -> Unit,
) : ClassFileTransformer {
    /**
     * transform can run on several loading threads at once. add returns true only for the first
     * report of a name, even when that name is loaded by different loaders.
     */
    private val reported: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    init {
        require(prefixes.isNotEmpty()) { "widen-all needs at least one package prefix" }
        // The trailing '/' keeps "com/foo/" from matching "com/foobar/X".
        require(prefixes.all { it.isNotBlank() && it.endsWith('/') }) {
            "widen-all prefixes are internal binary names ending in '/': $prefixes"
        }
    }

    override fun transform(
        module: Module?,
        loader: ClassLoader?,
        className: String?,
        classBeingRedefined: Class<*>?,
        protectionDomain: ProtectionDomain?,
        classfileBuffer: ByteArray?,
    ): ByteArray? {
        // Returning null tells the instrumentation that the class is unchanged.
        if (className == null || classBeingRedefined != null || classfileBuffer == null) return null
        if (prefixes.none { className.startsWith(it) }) return null
        // Any Throwable, including errors from malformed input, ends in a single report followed
        // by the unchanged class.
        return try {
            AccessFlagWidening.widenAll(classfileBuffer)
        } catch (t: Throwable) {
            if (reported.add(className)) {
                try {
                    reportFailure(className, t)
                } catch (_: Throwable) {
                    // The failure report itself must never escape a transform.
                }
            }
            null
        }
    }
}
