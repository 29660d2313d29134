/*
 * Lists the diagnostic codes, and each carries a fixed message fragment. PatchDiagnostic exposes
 * the fragment as substring and appends it after the colon in render, so it is the same text
 * whatever operation, target or site the diagnostic has.
 */
package dev.marrow.weave

/**
 * Each code's stableSubstring is a constant chosen per entry, so two diagnostics with the same
 * code always end their rendered text the same way.
 */
enum class PatchDiagnosticCode(val stableSubstring: String) {
    /**
     * This is the one code that PatchDiagnostic pairs with a manifest site. It must carry no
     * operation ID or target, and the malformedPatchIr factories produce it.
     */
    MALFORMED_PATCH_IR("malformed Patch IR"),
    CARRIER_SHAPE_INVALID("generated carrier shape or provenance is invalid"),
    PROCEED_ALIAS_HETEROGENEOUS_SITE("proceed alias expands to heterogeneous site descriptors"),
    HANDLER_SHAPE_HETEROGENEOUS_EXPANSION("handler shape is heterogeneous across expansion children"),
    DEPENDENCY_EXPANSION_EMPTY("dependency expansion has no compatible target-method child"),
    /**
     * The PHYSICAL_* codes name problems at a physical site, which a Site.Physical describes by
     * family, source ID, ordinal and offset range.
     */
    PHYSICAL_DUPLICATE_REPLACEMENT("physical site has more than one replacement"),
    PHYSICAL_COMPOSITION_ORDER_REQUIRED("physical continuation order is not total"),
    PHYSICAL_COMPOSITION_ORDER_IMPOSSIBLE("replacement must be inner to every wrapper"),
    PHYSICAL_COMPOSITION_AUTHORITY_CONFLICT("physical chain crosses package or authority ownership"),
    PHYSICAL_DESCRIPTOR_MISMATCH("raw site, original, or bridge descriptor mismatch"),
    TARGET_VISIBILITY_VIOLATION("target visibility violation"),
    SOURCE_INSTRUCTION_PROVENANCE_LOST("selected authored instruction provenance was lost"),
}
