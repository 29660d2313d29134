/*
 * Caches emitted class bytes per class, so the emission can be reused when the same class bytes
 * are seen again with the same site list. The companion's describe turns site descriptions into
 * value-equal Site records. Its prepare copies the bytes and builds an Entry. retain then stores
 * successful entries newest-first, drops duplicates and trims the store, and find looks an entry
 * up again. Instance methods are synchronized on the cache, and the WeakHashMap key lets a class's
 * entries go once the class is no longer strongly reachable.
 */
package dev.marrow.weave.engine.sites

import java.util.WeakHashMap

/**
 * A bounded emission cache.
 *
 * The entry pins the original class bytes as well as site state; both [Entry.input]
 * and [Entry.sites] are compared before reuse.
 */
class EmissionCache {
    /**
     * Being a data class, two members compare equal field by field, which lets Site equality look
     * inside member and keyMember.
     */
    data class Member(
        val owner: String,
        val name: String,
        val descriptor: String,
        val static: Boolean,
        val ownerIsInterface: Boolean,
    )

    /**
     * Data-class equality over every field, including the element-wise bodyTypes list, decides
     * whether a cached entry matches a request.
     */
    data class Site(
        val originClass: String,
        val originLine: Int,
        val targetOwner: String,
        val targetName: String,
        val targetDescriptor: String,
        val instruction: Int,
        val kind: SiteKind,
        val member: Member?,
        val named: String?,
        val valueType: String?,
        val bodyTypes: List<String>,
        val bound: Boolean,
        val priority: Int,
        val receiverSlot: Int,
        val authorLine: Int,
        val parentOrigin: String?,
        val captures: Boolean,
        val carrier: Boolean,
        val bodyClass: String?,
        val keyMember: Member?,
        val keyForm: String?,
        val keyOrdinal: Int,
        val keyCount: Int,
    )

    /**
     * A plain class, so entries compare by identity; matching instead uses sites and input
     * contents.
     */
    class Entry(
        val input: ByteArray,
        val sites: List<Site>,
        val output: ByteArray,
        val layouts: List<SiteEmitter.Layout>,
        val relocated: List<Pair<Int, Int>>,
        val notes: List<String>,
    ) {
        /** Combined size of the input and output bytes. */
        val size: Long get() = input.size.toLong() + output.size
    }

    /**
     * Each deque holds a class's entries with the most recently retained one at the front.
     */
    private val entries = WeakHashMap<Class<*>, ArrayDeque<Entry>>()

    /**
     * Returns the newest matching entry, or null when the class has no entries or none match.
     */
    @Synchronized
    fun find(target: Class<*>, input: ByteArray, sites: List<Site>): Entry? =
        entries[target]?.firstOrNull { entry -> entry.sites == sites && entry.input.contentEquals(input) }

    @Synchronized
    fun retain(successful: Map<Class<*>, Entry>) {
        for ((target, entry) in successful) {
            val kept = entries.getOrPut(target) { ArrayDeque() }
            // Dropping an equal entry first keeps each input and sites pair at most once per
            // class.
            kept.removeAll { existing -> existing.sites == entry.sites && existing.input.contentEquals(entry.input) }
            kept.addFirst(entry)
            // With PER_CLASS at 4, retaining a fifth entry drops the oldest one.
            while (kept.size > PER_CLASS) kept.removeLast()
        }

        // Totals are recomputed over every class after all insertions, before global trimming.
        var entryCount = entries.values.sumOf { it.size }
        var bytes = entries.values.sumOf { classEntries -> classEntries.sumOf { it.size } }
        while (entryCount > MAX_ENTRIES || bytes > MAX_BYTES) {
            // Evict the oldest entry of the class holding the most entries.
            val victim = entries.entries.maxByOrNull { it.value.size } ?: break
            val removed = victim.value.removeLast()
            entryCount--
            bytes -= removed.size
            // Emptied deques are removed so maxByOrNull never picks a class with nothing left to
            // evict.
            if (victim.value.isEmpty()) entries.remove(victim.key)
        }
    }

    @Synchronized
    fun clear() = entries.clear()

    companion object {
        const val MAX_CLASSES = 64
        const val PER_CLASS = 4
        const val MAX_ENTRIES = 128
        // 16 shifted left by 20 is 16,777,216 bytes, counting input and output together.
        const val MAX_BYTES = 16L shl 20

        fun describe(sites: List<SiteDescription>): List<Site> = sites.map { site ->
            Site(
                originClass = site.originClass,
                originLine = site.originLine,
                targetOwner = site.targetOwner,
                targetName = site.targetName,
                targetDescriptor = site.targetDescriptor,
                instruction = site.instruction,
                kind = site.kind,
                member = site.member?.let { Member(it.ownerInternalName, it.name, it.descriptor, it.static, it.ownerIsInterface) },
                named = site.named,
                valueType = site.valueType,
                bodyTypes = site.bodyTypes.toList(),
                bound = site.bound,
                priority = site.priority,
                receiverSlot = site.receiverSlot,
                authorLine = site.authorLine,
                parentOrigin = site.parentOrigin,
                captures = site.captures,
                carrier = site.carrier,
                bodyClass = site.bodyClass,
                keyMember = site.keyMember?.let { Member(it.ownerInternalName, it.name, it.descriptor, it.static, it.ownerIsInterface) },
                keyForm = site.keyForm,
                keyOrdinal = site.keyOrdinal,
                keyCount = site.keyCount,
            )
        }

        fun prepare(
            input: ByteArray,
            sites: List<Site>,
            output: ByteArray,
            layouts: List<SiteEmitter.Layout>,
            relocated: List<Pair<Int, Int>>,
            notes: List<String>,
        ): Entry? {
            // An entry alone larger than the whole byte budget is rejected at once, so it never
            // enters retain.
            if (input.size.toLong() + output.size > MAX_BYTES) return null
            // The copies keep later changes to the caller's arrays from altering the cached key or
            // output.
            return Entry(input.copyOf(), sites, output.copyOf(), layouts, relocated, notes)
        }
    }
}
