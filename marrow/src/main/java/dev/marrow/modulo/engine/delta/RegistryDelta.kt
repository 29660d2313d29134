/*
 * Describes registry entries appended past known base counts, and checks the whole shape when it
 * is constructed, so any instance that exists has passed every check. The init block first bounds
 * the counts and watermark values. It then rejects repeated registry/kind pairs and sections that
 * lack the watermarks they need. Only after that does it run the per-registry id and state-range
 * checks, which depend on those watermarks being present. entriesOf pools one registry's entries
 * across its sections and also feeds the state-range check.
 */
package dev.marrow.modulo.engine.delta

/**
 * A live-registry delta: ledger admissions appended after the declared watermarks.
 */
public class RegistryDelta(
	/** The session ledger generation that selected the appended segment. */
	public val ledgerGeneration: Long,
	/** The base registry counts: every declared section starts at its watermark. */
	public val registryWatermarks: Map<String, Int>,
	/** The base state counts for state-backed registries. */
	public val stateWatermarks: Map<String, Int>,
	/** One section per distinct registry id and kind id. */
	public val sections: List<RegistryDeltaSection>,
) {
	init {
		require(ledgerGeneration >= 1) { "ledgerGeneration must be positive" }
		require(registryWatermarks.size <= 255) { "Registry watermark count must fit a u8" }
		require(stateWatermarks.size <= 255) { "State watermark count must fit a u8" }
		registryWatermarks.values.forEach { require(it >= 0) { "Registry watermark must be non-negative" } }
		stateWatermarks.values.forEach { require(it >= 0) { "State watermark must be non-negative" } }
		require(sections.size <= 255) { "Delta section count must fit a u8" }
		val seenSections = HashSet<Pair<String, String?>>()
		for (section in sections) {
			// HashSet.add returns false for a registry/kind pair already seen, which triggers the
			// failure.
			require(seenSections.add(section.registryId to section.kindId)) {
				"Delta repeats section ${section.registryId}/${section.kindId}"
			}
			require(registryWatermarks[section.registryId] != null) {
				"Section ${section.registryId} has no declared watermark"
			}
			require(!section.hasStates || stateWatermarks[section.registryId] != null) {
				"Section ${section.registryId} has states but no state watermark"
			}
		}
		// getValue cannot fail here because the loop above required a watermark for every
		// section's registry.
		sections.groupBy { it.registryId }.forEach { (registryId, group) ->
			requireDenseIds(registryId, group, registryWatermarks.getValue(registryId))
		}
		stateWatermarks.forEach { (registryId, watermark) ->
			requireStateRanges(registryId, watermark)
		}
	}

	/** Every appended entry in declared section order. */
	public fun entriesOf(registryId: String): List<RegistryDeltaEntry> =
		sections.filter { it.registryId == registryId }.flatMap { it.entries }

	private fun requireDenseIds(registryId: String, group: List<RegistryDeltaSection>, watermark: Int) {
		// Ids are pooled across sections and sorted, so declaration order does not matter; with
		// watermark 10, ids 12, 10, 11 pass, while 10 and 12 fail with a gap after 10.
		val ids = group.flatMap { section -> section.entries.map { it.rawId } }.sorted()
		for ((previous, next) in ids.zipWithNext()) {
			require(previous != next) { "Registry $registryId repeats raw id $previous" }
			require(next == previous + 1) { "Registry $registryId ids must be contiguous: gap after $previous" }
		}
		// An empty id list skips the start check.
		ids.firstOrNull()?.let {
			require(it == watermark) { "Registry $registryId ids must start at watermark $watermark, got $it" }
		}
		// Fails on any key listed twice, whether within one section or across two.
		val keys = group.flatMap { section -> section.entries.map { it.key } }
		require(keys.toSet().size == keys.size) { "Registry $registryId declares a key in two sections" }
	}

	private fun requireStateRanges(registryId: String, watermark: Int) {
		val ranges = entriesOf(registryId)
			.filter { it.stateIdBase != null }
			.map {
				// The range is inclusive; a base of 40 with a count of 3 gives 40..42.
				IntRange(
					requireNotNull(it.stateIdBase),
					requireNotNull(it.stateIdBase) + requireNotNull(it.stateCount) - 1,
				)
			}
			.sortedBy(IntRange::first)
		// A registry with a state watermark but no state-backed entries has nothing to check.
		if (ranges.isEmpty()) return
		require(ranges.first().first >= watermark) {
			"$registryId state ids begin below the state watermark $watermark"
		}
		// Ranges may leave gaps but may not share an id; after 40..42 the next range must begin at
		// 43 or later.
		for ((previous, next) in ranges.zipWithNext()) {
			require(next.first > previous.last) { "$registryId state id ranges overlap" }
		}
	}

	public companion object {
		/** Major version of the delta format. */
		public const val FORMAT_MAJOR: Int = 2
	}
}
