/*
 * Models one diagnostic about a patch: a code from PatchDiagnosticCode plus an optional operation
 * ID, method target and site. The init block ties the code to the site: a malformed-IR code goes
 * only with a manifest location, and every other code may refer to a physical source range or to
 * no site. A Site is either Physical or Manifest. render flattens the whole record into one line,
 * and the companion factories build the manifest-only malformed case.
 */
package dev.marrow.weave

data class PatchDiagnostic(
    val code: PatchDiagnosticCode,
    val operationId: PatchOperation.OperationId? = null,
    val target: Target? = null,
    val site: Site? = null,
) {
    /**
     * MALFORMED_PATCH_IR must have a Site.Manifest and no operation or target, and no other code
     * may use a manifest site. So PatchDiagnostic(MALFORMED_PATCH_IR) with no site fails, and so
     * does PatchDiagnostic(TARGET_VISIBILITY_VIOLATION, site = Manifest(...)).
     */
    init {
        if (code == PatchDiagnosticCode.MALFORMED_PATCH_IR) {
            require(operationId == null && target == null && site is Site.Manifest) {
                "MALFORMED_PATCH_IR requires only manifest site context"
            }
        } else {
            require(site !is Site.Manifest) { "Manifest sites require MALFORMED_PATCH_IR" }
        }
    }

    val substring: String
        get() = code.stableSubstring

    /**
     * Each absent part prints as "?". For example, malformedPatchIr("a.json", 3) renders as
     * "[MALFORMED_PATCH_IR] operation=? target=? site=manifest=a.json#3: malformed Patch IR".
     */
    fun render(): String =
        buildString {
            append('[').append(code.name).append("] operation=")
                .append(operationId?.value ?: "?")
                .append(" target=").append(target?.render() ?: "?")
                .append(" site=").append(site?.render() ?: "?")
                .append(": ").append(substring)
        }

    data class Target(
        val ownerBinaryName: String,
        val methodName: String,
        val methodDescriptor: String,
    ) {
        init {
            require(ownerBinaryName.isNotEmpty()) { "Diagnostic target owner is empty" }
            require(methodName.isNotEmpty()) { "Diagnostic target method is empty" }
            require(methodDescriptor.isNotEmpty()) { "Diagnostic target descriptor is empty" }
        }

        /**
         * Copies the owner and the method name, and takes the descriptor as the string form of the
         * target's method type, so the non-empty checks above apply to the converted values too.
         */
        constructor(target: PatchOperation.MethodTarget) : this(
            ownerBinaryName = target.ownerBinaryName,
            methodName = target.methodName,
            methodDescriptor = target.methodType.descriptorString(),
        )

        /**
         * Joins the parts with no separator between name and descriptor. For example, owner "a/B",
         * method "m" and descriptor "()V" give "a/B.m()V".
         */
        fun render(): String = "$ownerBinaryName.$methodName$methodDescriptor"
    }

    sealed interface Site {
        fun render(): String

        data class Physical(
            val family: String,
            val sourceId: String,
            val ordinal: Int,
            val start: Int,
            val end: Int,
        ) : Site {
            init {
                require(family.isNotEmpty()) { "Diagnostic site family is empty" }
                require(sourceId.isNotEmpty()) { "Diagnostic site source ID is empty" }
                require(ordinal >= 0) { "Diagnostic site ordinal is negative" }
                // Ordinal 0 is allowed. end may equal start, so a zero-length range such as 4..4
                // passes, but 5..4 does not.
                require(start >= 0 && end >= start) { "Diagnostic site range is invalid" }
            }

            /**
             * Slash-separated, for example "f/s/0/4/9".
             */
            override fun render(): String = "$family/$sourceId/$ordinal/$start/$end"
        }

        data class Manifest(
            val path: String,
            val pointerOrRecordIndex: String,
        ) : Site {
            init {
                require(path.isNotEmpty()) { "Diagnostic manifest path is empty" }
                require(pointerOrRecordIndex.isNotEmpty()) {
                    "Diagnostic manifest pointer or record index is empty"
                }
            }

            override fun render(): String =
                "manifest=$path#$pointerOrRecordIndex"
        }
    }

    companion object {
        @JvmStatic
        fun malformedPatchIr(path: String, pointer: String): PatchDiagnostic =
            PatchDiagnostic(
                PatchDiagnosticCode.MALFORMED_PATCH_IR,
                site = Site.Manifest(path, pointer),
            )

        /**
         * The index becomes its decimal text. A negative value is rejected here because Manifest
         * itself only checks that the text is non-empty.
         */
        @JvmStatic
        fun malformedPatchIr(path: String, recordIndex: Int): PatchDiagnostic {
            require(recordIndex >= 0) { "Diagnostic manifest record index is negative" }
            return malformedPatchIr(path, recordIndex.toString())
        }
    }
}
