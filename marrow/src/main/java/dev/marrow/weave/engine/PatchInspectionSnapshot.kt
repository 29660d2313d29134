/*
 * Validates and freezes a size-limited record of what a patching run did to classes: per-class
 * digests, per-operation receipts, method instruction diffs and parent groupings of operations.
 * Each nested data class has a private constructor, and its copy() is private too. A companion
 * invoke checks text lengths, control characters and negative numbers, and copies lists with
 * List.copyOf before building the object, so callers can only get checked instances. The top-level
 * invoke builds the snapshot from class inspections and rebuilds each parent receipt from the
 * operation receipts found in those classes. estimatedBytes gives a rough per-class memory cost
 * from string lengths plus fixed overheads.
 */
package dev.marrow.weave.engine

/**
 * Fails with IllegalArgumentException("Invalid <label>") if the string is empty, longer than
 * maximum UTF-16 chars, or holds any ISO control char such as a newline or tab. It returns the
 * receiver so it can be chained inside constructor arguments.
 */
internal fun String.requireText(label: String, maximum: Int): String {
    require(isNotEmpty() && length <= maximum && chars().noneMatch { Character.isISOControl(it) }) {
        "Invalid $label"
    }
    return this
}

/**
 * Same checks as requireText, except that the empty string is allowed.
 */
internal fun String.optionalText(label: String, maximum: Int): String {
    require(length <= maximum && chars().noneMatch { Character.isISOControl(it) }) { "Invalid $label" }
    return this
}

/**
 * Bounded engine-produced inspection facts.
 * It contains no bytecode bytes, class loaders, callbacks, or executable
 * instrumentation behaviour.
 */
@ConsistentCopyVisibility
data class PatchInspectionSnapshot private constructor(
    val runtimeRevision: Long,
    val compositionId: String,
    val classes: List<ClassInspection>,
    val truncated: Boolean,
    val parentReceipts: List<ParentReceipt>,
) {
    @ConsistentCopyVisibility
    data class ClassInspection private constructor(
        val ownerBinaryName: String,
        val effectiveSha256: String,
        val transformedSha256: String,
        val receipts: List<OperationReceipt>,
        val methodDiffs: List<MethodDiff>,
        val truncated: Boolean,
    ) {
        companion object {
            /**
             * The 64-char limit on the digests fits a hex SHA-256, but only length and control
             * chars are checked, not hex form. List.copyOf makes an unmodifiable list and throws
             * on null elements. Nested receipts and diffs are not checked again because they can
             * only be built through their own invoke.
             */
            operator fun invoke(
                ownerBinaryName: String,
                effectiveSha256: String,
                transformedSha256: String,
                receipts: List<OperationReceipt>,
                methodDiffs: List<MethodDiff>,
                truncated: Boolean,
            ): ClassInspection = ClassInspection(
                ownerBinaryName.requireText("ownerBinaryName", 512),
                effectiveSha256.requireText("effectiveSha256", 64),
                transformedSha256.requireText("transformedSha256", 64),
                java.util.List.copyOf(receipts),
                java.util.List.copyOf(methodDiffs),
                truncated,
            )
        }
    }

    @ConsistentCopyVisibility
    data class OperationReceipt private constructor(
        val operationId: String,
        val kind: String,
        val targetOwnerBinaryName: String,
        val methodName: String,
        val methodDescriptor: String,
        val normalizedSelector: String,
        val expectedCardinality: Int,
        val observedCardinality: Int,
        val selectedSites: List<InstructionAtom>,
        val outcome: Outcome,
        val diagnostic: String,
        val beforeSha256: String,
        val afterSha256: String,
        val physicalBindingId: String?,
        val physicalSiteIndex: Int?,
        val sourceId: String?,
        val baselineOrdinal: Int?,
        val siteDescriptor: String?,
        val bridgeDescriptor: String?,
        val compositionRole: String?,
    ) {
        companion object {
            operator fun invoke(
                operationId: String,
                kind: String,
                targetOwnerBinaryName: String,
                methodName: String,
                methodDescriptor: String,
                normalizedSelector: String,
                expectedCardinality: Int,
                observedCardinality: Int,
                selectedSites: List<InstructionAtom>,
                outcome: Outcome,
                diagnostic: String?,
                beforeSha256: String,
                afterSha256: String,
                physicalBindingId: String? = null,
                physicalSiteIndex: Int? = null,
                sourceId: String? = null,
                baselineOrdinal: Int? = null,
                siteDescriptor: String? = null,
                bridgeDescriptor: String? = null,
                compositionRole: String? = null,
            ): OperationReceipt {
                // Only the sign is checked. An observed count that differs from the expected count
                // is still accepted.
                require(expectedCardinality >= 0 && observedCardinality >= 0) { "cardinalities cannot be negative" }
                // The list is copied before the size check, so the bound applies to the list that
                // is actually kept.
                val boundedSites = java.util.List.copyOf(selectedSites)
                require(boundedSites.size <= MAXIMUM_SELECTED_SITES) { "selectedSites exceeds its retention bound" }
                // A single non-null physical argument is enough to trigger the all-or-none check
                // below. For example, passing only sourceId fails.
                val hasPhysicalFacts = physicalBindingId != null || physicalSiteIndex != null || sourceId != null ||
                    baselineOrdinal != null || siteDescriptor != null || bridgeDescriptor != null ||
                    compositionRole != null
                // Physical facts are either all absent or all present.
                require(
                    !hasPhysicalFacts || listOf(
                        physicalBindingId,
                        physicalSiteIndex,
                        sourceId,
                        baselineOrdinal,
                        siteDescriptor,
                        bridgeDescriptor,
                        compositionRole,
                    ).none { it == null },
                ) { "physical receipt facts must be supplied together" }
                // These ranges are checked only when the value is present. A null value passes,
                // because the check above has already settled nulls.
                require(physicalSiteIndex == null || physicalSiteIndex >= 0) { "physicalSiteIndex cannot be negative" }
                require(baselineOrdinal == null || baselineOrdinal >= 0) { "baselineOrdinal cannot be negative" }
                // matches needs the whole string to match. REPLACEMENT, WRAP(2) and CONDITION(10)
                // pass, while WRAP(), WRAP(2) with a trailing space, and REPLACEMENT(1) fail.
                require(compositionRole == null || compositionRole.matches(COMPOSITION_ROLE)) { "Invalid compositionRole" }
                // A null diagnostic is stored as "", so the field is never null and the empty
                // string stands for no diagnostic.
                return OperationReceipt(
                    operationId.requireText("operationId", 256),
                    kind.requireText("kind", 64),
                    targetOwnerBinaryName.requireText("targetOwnerBinaryName", 512),
                    methodName.requireText("methodName", 256),
                    methodDescriptor.requireText("methodDescriptor", 512),
                    normalizedSelector.requireText("normalizedSelector", 1024),
                    expectedCardinality,
                    observedCardinality,
                    boundedSites,
                    outcome,
                    if (diagnostic == null) "" else diagnostic.optionalText("diagnostic", 256),
                    beforeSha256.requireText("beforeSha256", 64),
                    afterSha256.requireText("afterSha256", 64),
                    physicalBindingId?.requireText("physicalBindingId", 128),
                    physicalSiteIndex,
                    sourceId?.requireText("sourceId", 2048),
                    baselineOrdinal,
                    siteDescriptor?.requireText("siteDescriptor", 512),
                    bridgeDescriptor?.requireText("bridgeDescriptor", 512),
                    compositionRole,
                )
            }
        }
    }

    /**
     * Shared by operation receipts and parent receipts.
     */
    enum class Outcome { APPLIED, FAILED, NOT_RETAINED }

    @ConsistentCopyVisibility
    data class ParentReceipt private constructor(
        val parentId: String,
        val childOperationIds: List<String>,
        val outcome: Outcome,
        val diagnostic: String,
        val childReceipts: List<OperationReceipt>,
    ) {
        companion object {
            operator fun invoke(
                parentId: String,
                childOperationIds: List<String>,
                outcome: Outcome,
                diagnostic: String?,
                childReceipts: List<OperationReceipt> = emptyList(),
            ): ParentReceipt {
                // Child ids must be non-empty and strictly ascending in natural String order.
                // ["a","b"] passes and ["b","a"] fails the sort check. ["a","a"] passes the sort
                // check but fails the repeat check below.
                val bounded = java.util.List.copyOf(childOperationIds)
                require(bounded.isNotEmpty()) { "parent receipt children cannot be empty" }
                require(bounded == bounded.sorted()) { "parent receipt children are not sorted" }
                require(bounded.toSet().size == bounded.size) { "parent receipt repeats a child" }
                // Retained child receipts must follow the same ascending, unique order by
                // operationId, and each one must name a listed child. The list may be shorter than
                // childOperationIds.
                val retainedChildren = java.util.List.copyOf(childReceipts)
                val retained = retainedChildren.map { it.operationId }
                require(retained == retained.sorted()) { "retained parent receipt children are not sorted" }
                require(retained.toSet().size == retained.size) { "parent receipt repeats a retained child" }
                require(retained.all(bounded::contains)) { "parent receipt retains an unrelated child" }
                return ParentReceipt(
                    parentId.requireText("parentId", 256),
                    java.util.List.copyOf(bounded.map { it.requireText("childOperationId", 256) }),
                    outcome,
                    if (diagnostic == null) "" else diagnostic.optionalText("diagnostic", 256),
                    retainedChildren,
                )
            }
        }
    }

    @ConsistentCopyVisibility
    data class MethodDiff private constructor(
        val name: String,
        val descriptor: String,
        val beforeSha256: String,
        val afterSha256: String,
        val hunks: List<DiffHunk>,
        val truncated: Boolean,
    ) {
        companion object {
            /**
             * Checks the name, descriptor and digests by length only. Hunks are copied but not
             * checked against each other or against the digests.
             */
            operator fun invoke(
                name: String,
                descriptor: String,
                beforeSha256: String,
                afterSha256: String,
                hunks: List<DiffHunk>,
                truncated: Boolean,
            ): MethodDiff = MethodDiff(
                name.requireText("name", 256),
                descriptor.requireText("descriptor", 512),
                beforeSha256.requireText("beforeSha256", 64),
                afterSha256.requireText("afterSha256", 64),
                java.util.List.copyOf(hunks),
                truncated,
            )
        }
    }

    @ConsistentCopyVisibility
    data class DiffHunk private constructor(
        val beforeStart: Int,
        val afterStart: Int,
        val before: List<InstructionAtom>,
        val after: List<InstructionAtom>,
    ) {
        companion object {
            operator fun invoke(
                beforeStart: Int,
                afterStart: Int,
                before: List<InstructionAtom>,
                after: List<InstructionAtom>,
            ): DiffHunk {
                // Only the starts are checked. The sizes of the before and after lists are not
                // compared with the starts or with each other.
                require(beforeStart >= 0 && afterStart >= 0) { "negative instruction ordinal" }
                return DiffHunk(beforeStart, afterStart, java.util.List.copyOf(before), java.util.List.copyOf(after))
            }
        }
    }

    @ConsistentCopyVisibility
    data class InstructionAtom private constructor(
        val ordinal: Int,
        val opcode: String,
        val operand: String,
    ) {
        /**
         * Replaces the data class default format with a bracketed one that shows the same three
         * fields.
         */
        override fun toString(): String = "InstructionAtom[ordinal=$ordinal, opcode=$opcode, operand=$operand]"

        companion object {
            /**
             * A null operand becomes "", but a non-null operand must be non-empty. This means ""
             * can only mean that no operand was supplied.
             */
            operator fun invoke(ordinal: Int, opcode: String, operand: String?): InstructionAtom {
                require(ordinal >= 0) { "negative instruction ordinal" }
                return InstructionAtom(
                    ordinal,
                    opcode.requireText("opcode", 64),
                    if (operand == null) "" else operand.requireText("operand", 512),
                )
            }
        }
    }

    companion object {
        /**
         * Equals 32 × 1024 × 1024 bytes.
         */
        const val MAXIMUM_RETAINED_BYTES: Long = 33_554_432L
        /**
         * Enforced in OperationReceipt.invoke on the copied selectedSites list.
         */
        const val MAXIMUM_SELECTED_SITES = 96

        /**
         * Matched as a whole string in OperationReceipt.invoke. Every form except REPLACEMENT
         * needs at least one decimal digit in parentheses.
         */
        private val COMPOSITION_ROLE =
            "(?:REPLACEMENT|WRAP\\([0-9]+\\)|MODIFY\\([0-9]+\\)|MODIFY_ARGS\\([0-9]+\\)|CONDITION\\([0-9]+\\))".toRegex()

        operator fun invoke(
            runtimeRevision: Long,
            compositionId: String,
            classes: List<ClassInspection>,
            truncated: Boolean,
            parentReceipts: List<ParentReceipt> = emptyList(),
        ): PatchInspectionSnapshot {
            require(runtimeRevision >= 0) { "runtimeRevision cannot be negative" }
            val canonicalClasses = java.util.List.copyOf(classes)
            // associateBy keeps the last receipt for an operationId, so if two classes both hold
            // op1, the later class wins. Any childReceipts a caller put on a parent are dropped
            // and rebuilt here in childOperationIds order, which is already sorted and unique, so
            // the rebuilt parent passes its own checks. For example, children [a,b,c] with only a
            // and c among the class receipts give childReceipts [a,c].
            val receiptsById = canonicalClasses.flatMap { it.receipts }.associateBy { it.operationId }
            // Each parent keeps only the child receipts that are retained in this snapshot.
            val boundedParents = java.util.List.copyOf(
                parentReceipts.map { parent ->
                    ParentReceipt(
                        parent.parentId,
                        parent.childOperationIds,
                        parent.outcome,
                        parent.diagnostic,
                        parent.childOperationIds.mapNotNull(receiptsById::get),
                    )
                },
            )
            // Parents must be strictly ascending by parentId. This is checked after the rebuild,
            // so a malformed parent fails inside its own invoke first.
            val parentIds = boundedParents.map { it.parentId }
            require(parentIds == parentIds.sorted()) { "parent receipts are not sorted" }
            require(parentIds.toSet().size == boundedParents.size) { "parent receipts repeat a parent" }
            return PatchInspectionSnapshot(
                runtimeRevision,
                compositionId.requireText("compositionId", 128),
                canonicalClasses,
                truncated,
                boundedParents,
            )
        }

        /** Rough estimate of the memory retained by one class inspection. */
        internal fun estimatedBytes(inspection: ClassInspection): Long {
            // The base 256 covers the class's own name and digests, which are not counted by
            // length. Lengths are UTF-16 char counts, not encoded bytes. For example, one receipt
            // with 100 chars of text and no sites gives 292. One diff with 20 chars of name and
            // descriptor gives 180, and one hunk holding a single before atom with a 4-char opcode
            // and a 6-char operand gives 58. The total is 256 + 292 + 180 + 58 = 786.
            var total = 256L
            for (receipt in inspection.receipts) {
                // Each receipt adds its string lengths, 192 fixed, and its sites. Absent physical
                // strings count as zero through optionalLength.
                total += receipt.operationId.length + receipt.kind.length +
                    receipt.targetOwnerBinaryName.length + receipt.methodName.length +
                    receipt.methodDescriptor.length + receipt.normalizedSelector.length +
                    receipt.diagnostic.length + optionalLength(receipt.physicalBindingId) +
                    optionalLength(receipt.sourceId) + optionalLength(receipt.siteDescriptor) +
                    optionalLength(receipt.bridgeDescriptor) + optionalLength(receipt.compositionRole) +
                    atomsBytes(receipt.selectedSites) + 192L
            }
            // Method digests are covered by the fixed 160 per diff. Each hunk adds 32 plus its
            // before and after atoms.
            for (diff in inspection.methodDiffs) {
                total += diff.name.length + diff.descriptor.length + 160L
                for (hunk in diff.hunks) {
                    total += atomsBytes(hunk.before) + atomsBytes(hunk.after) + 32L
                }
            }
            return total
        }

        /**
         * Each atom costs its opcode and operand lengths plus 16. An empty list costs 0.
         */
        private fun atomsBytes(atoms: List<InstructionAtom>): Long {
            var total = 0L
            for (atom in atoms) {
                total += atom.opcode.length + atom.operand.length + 16L
            }
            return total
        }

        /**
         * A null string counts as 0, and a present string counts as its length.
         */
        private fun optionalLength(value: String?): Long = value?.length?.toLong() ?: 0L
    }
}
