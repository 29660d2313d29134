/*
 * Groups an optional cached registry delta with cached packs and libraries so that all their cache
 * leases can be released in one call.
 */
package dev.marrow.modulo.fabric.internal.engine

import kotlin.jvm.JvmField

/** Cached content whose leases are released in reverse order. */
internal data class CachedContent(
    val registryDelta: CachedDelta? = null,
    val packs: List<CachedPack> = emptyList(),
    val libraries: List<CachedLibrary> = emptyList(),
) {
    fun closeLeases() {
        // Libraries close first, then packs, then the delta; runCatching swallows each close
        // failure so the remaining leases still close.
        libraries.asReversed().forEach { library -> library.cacheLease?.let { runCatching { it.close() } } }
        packs.asReversed().forEach { pack -> pack.cacheLease?.let { runCatching { it.close() } } }
        registryDelta?.cacheLease?.let { runCatching { it.close() } }
    }

    companion object {
        @JvmField
        val NONE: CachedContent = CachedContent()
    }
}
