/*
 * Compares a registry delta with live state through a RegistryView and collects every mismatch as
 * a message instead of stopping at the first. Ordinary sections are checked by live size against
 * the declared watermark and by key presence. Native sections are grouped by target registry and
 * checked the same way against per-target watermarks. Block and fluid state id counts are then
 * checked once, only if the delta holds a section of that kind.
 */
package dev.marrow.modulo.content

/**
 * Validates a registry delta against the live registries before it is applied: every
 * affected registry must be at its expected watermark and must not already contain any
 * of the declared keys.
 */
public object CollisionGuard {

    /**
     * Checks [delta] against the live [view] and returns human-readable errors.
     * Empty means safe to apply.
     */
    public fun validate(delta: RegistryDelta, view: RegistryView): List<String> {
        val violations = mutableListOf<String>()
        for (section in delta.sections) {
            if (section.kind == ContentRegistryKind.NATIVE) {
                validateNative(delta, section, view, violations)
                // Native sections skip the per-kind watermark lookup below because their
                // watermarks are keyed by target registry instead.
                continue
            }
            // getValue throws NoSuchElementException if the delta has no watermark for this kind,
            // so every non-native section needs one.
            val declaredWatermark = delta.registryWatermarks.getValue(section.kind.registryKey).toInt()
            val liveSize = view.registrySize(section.kind)
            // A null size means the view has no such registry; the key checks are skipped for it.
            if (liveSize == null) {
                violations.add(
                    "Registry ${section.kind.registryKey} is not available on this client",
                )
                continue
            }
            // For example, a declared watermark of 100 against 103 live entries adds one size
            // error, and the key checks still run.
            if (liveSize != declaredWatermark) {
                violations.add(
                    "Registry ${section.kind.registryKey} has $liveSize entries but the delta " +
                        "expects the vanilla watermark $declaredWatermark — the client is " +
                        "not at the clean baseline",
                )
            }
            for (entry in section.entries) {
                if (view.containsKey(section.kind, entry.key.value)) {
                    violations.add(
                        "Registry ${section.kind.registryKey} already contains ${entry.key}",
                    )
                }
            }
        }
        checkStateWatermarks(delta, view, violations)
        return violations
    }

    private fun validateNative(
        delta: RegistryDelta,
        section: RegistryDeltaSection,
        view: RegistryView,
        violations: MutableList<String>,
    ) {
        // The cast throws ClassCastException if a NATIVE section holds a non-native payload;
        // grouping lets each target be checked once against its own watermark.
        val groups = section.entries.groupBy {
            (it.payload as DeltaPayload.Native).targetRegistry.toString()
        }
        for ((target, entries) in groups) {
            // Watermarks for native targets are looked up by the target's string form, so the
            // delta must key them the same way.
            val declaredWatermark = delta.registryWatermarks.getValue(target).toInt()
            val liveSize = view.nativeRegistrySize(target)
            if (liveSize == null) {
                violations.add("Native target registry $target is not available on this client")
                continue
            }
            if (liveSize != declaredWatermark) {
                violations.add(
                    "Native target $target has $liveSize entries but the delta expects the " +
                        "watermark $declaredWatermark",
                )
            }
            for (entry in entries) {
                if (view.containsNativeKey(target, entry.key.value)) {
                    violations.add("Native target $target already contains ${entry.key}")
                }
            }
        }
    }

    private fun checkStateWatermarks(
        delta: RegistryDelta,
        view: RegistryView,
        violations: MutableList<String>,
    ) {
        // State id counts are compared only when a block section exists, so deltas without blocks
        // ignore block state drift.
        if (delta.sections.any { it.kind == ContentRegistryKind.BLOCK }) {
            val live = view.blockStateIdCount()
            if (live != delta.blockStateWatermark) {
                violations.add(
                    "Block state ids at $live differ from the expected watermark " +
                        "${delta.blockStateWatermark}",
                )
            }
        }
        if (delta.sections.any { it.kind == ContentRegistryKind.FLUID }) {
            val live = view.fluidStateIdCount()
            if (live != delta.fluidStateWatermark) {
                violations.add(
                    "Fluid state ids at $live differ from the expected watermark " +
                        "${delta.fluidStateWatermark}",
                )
            }
        }
    }
}
