/*
 * Checks a registry delta as it is built, so any instance that exists has already passed every
 * ordering, watermark, density and state-range rule. The init block checks scalar bounds and size
 * limits first, then canonical kind order, then each section. Native sections go to
 * requireNativeSection, which checks entries per target registry. All other sections need a
 * watermark under their own registry key and pass through requireDenseIds. Block and fluid state
 * ranges are checked last, and every failure is an IllegalArgumentException.
 */
package dev.marrow.modulo.content

/**
 * A validated registry delta: the ledger generation, raw-id and state watermarks, and the changed
 * sections in canonical kind order. Construction fails if any of these are inconsistent.
 */
class RegistryDelta(
    /** Ledger generation this delta belongs to; always positive. */
    val ledgerGeneration: Long,
    /** Raw-id watermark per registry key; new raw ids in that registry start here. */
    val registryWatermarks: Map<String, Int>,
    /** Lowest state id that new block states in this delta may use. */
    val blockStateWatermark: Int,
    /** Lowest state id that new fluid states in this delta may use. */
    val fluidStateWatermark: Int,
    /** Sections in canonical kind order. */
    val sections: List<RegistryDeltaSection>,
) {
    init {
        require(ledgerGeneration >= 1L) { "ledgerGeneration must be positive" }
        require(blockStateWatermark >= 0 && fluidStateWatermark >= 0) { "State watermarks must be non-negative" }
        require(registryWatermarks.size <= MAXIMUM_WATERMARKS) { "Delta exceeds $MAXIMUM_WATERMARKS registry watermarks" }
        require(registryWatermarks.values.all { it >= 0 }) { "Registry watermark must be non-negative" }
        require(sections.size <= MAXIMUM_SECTIONS) { "Delta exceeds $MAXIMUM_SECTIONS sections" }

        // Canonical order: sections are strictly sorted by kind, so each kind appears at most once.
        sections.zipWithNext { current, next ->
            require(current.kind.ordinal < next.kind.ordinal) {
                "Delta sections are out of canonical order at ${next.kind.registryKey}"
            }
        }

        // Native sections have no watermark under their own key, so they are validated per target
        // registry instead of by the generic path below.
        sections.forEach { section ->
            if (section.kind == ContentRegistryKind.NATIVE) {
                requireNativeSection(section)
                return@forEach
            }
            // A missing watermark rejects the section even when the section has no entries.
            val watermark = registryWatermarks[section.kind.registryKey] ?: throw IllegalArgumentException(
                "Section ${section.kind.registryKey} has no declared watermark",
            )
            section.entries.forEach { entry ->
                require(entry.rawId >= watermark) {
                    "Entry ${entry.key} raw id ${entry.rawId} is below watermark $watermark"
                }
            }
            // The per-entry check above only bounds ids from below; this also demands they start
            // exactly at the watermark with no gaps, e.g. watermark 10 accepts ids 12, 10, 11 but
            // rejects 10, 12.
            requireDenseIds(section, watermark)
        }

        requireStateRanges(ContentRegistryKind.BLOCK, blockStateWatermark)
        requireStateRanges(ContentRegistryKind.FLUID, fluidStateWatermark)
    }

    private fun requireNativeSection(section: RegistryDeltaSection) {
        // groupBy throws on the first entry whose payload is not Native, so a mixed section fails
        // before any watermark lookup.
        val targets = section.entries.groupBy { entry ->
            (entry.payload as? DeltaPayload.Native)?.targetRegistry
                ?: throw IllegalArgumentException("Native section carries a non-native payload at ${entry.key}")
        }
        targets.forEach { (target, entries) ->
            val watermark = registryWatermarks[target.toString()] ?: throw IllegalArgumentException(
                "Native target $target has no declared watermark",
            )
            val ids = entries.map { it.rawId }.sorted()
            // An empty id list yields null, which passes; only a first id other than the watermark
            // fails.
            require(ids.firstOrNull()?.equals(watermark) != false) {
                "Native target $target ids must start at watermark $watermark, got ${ids.firstOrNull()}"
            }
            // Duplicate ids also fail here, since two equal ids are not one apart.
            ids.zipWithNext { previous, next ->
                require(next == previous + 1) { "Native target $target ids must be contiguous: gap after $previous" }
            }
        }
    }

    private fun requireDenseIds(section: RegistryDeltaSection, watermark: Int) {
        val ids = section.entries.map { it.rawId }.sorted()
        // Duplicates are caught before the contiguity check so they report their own message
        // instead of a gap.
        ids.zipWithNext { previous, next ->
            require(next != previous) { "Section ${section.kind.registryKey} repeats raw id $previous" }
        }
        require(ids.firstOrNull()?.equals(watermark) != false) {
            "Section ${section.kind.registryKey} ids must start at watermark $watermark, got ${ids.firstOrNull()}"
        }
        ids.zipWithNext { previous, next ->
            require(next == previous + 1) {
                "Section ${section.kind.registryKey} ids must be contiguous: gap after $previous"
            }
        }
    }

    private fun requireStateRanges(kind: ContentRegistryKind, watermark: Int) {
        // Canonical order leaves at most one section per kind; with no such section there is
        // nothing to check.
        val ranges = sections
            .firstOrNull { it.kind == kind }
            ?.entries
            ?.let { entries ->
                entries.map { entry ->
                    val base = requireNotNull(entry.stateIdBase)
                    // Both stateIdBase and stateCount must be set on every entry of the section,
                    // otherwise requireNotNull throws.
                    val count = requireNotNull(entry.stateCount)
                    // Inclusive range, e.g. base 100 and count 4 give 100..103.
                    base..(base + count - 1)
                }.sortedBy { it.first }
            } ?: return
        // Ranges are sorted by start, so checking the lowest one bounds them all.
        require(ranges.firstOrNull()?.first?.let { it >= watermark } != false) {
            "${kind.registryKey} state ids begin below the state watermark $watermark"
        }
        // Gaps are allowed but overlaps are not: 100..103 then 104..107 passes, while 100..103
        // then 103..105 fails.
        ranges.zipWithNext { previous, next ->
            require(next.first > previous.last) { "${kind.registryKey} state id ranges overlap" }
        }
    }

    /**
     * Of these limits, the constructor itself enforces only MAXIMUM_SECTIONS and
     * MAXIMUM_WATERMARKS.
     */
    companion object {
        const val FORMAT_MAJOR = 1
        const val MAXIMUM_SECTIONS = 16
        const val MAXIMUM_WATERMARKS = 32
        const val MAXIMUM_SECTION_ENTRIES = 16_384
        const val MAXIMUM_ENCODED_BYTES = 4 * 1024 * 1024
    }
}
