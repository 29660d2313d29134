/*
 * An argument exception explaining why a patch transform was rejected. It carries a coarse Code,
 * an optional operation id and, when built from a PatchDiagnostic, that diagnostic itself. One
 * constructor takes the code and message directly. The other takes the operation id and message
 * from the diagnostic and maps the diagnostic's finer code onto Code through codeFor.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchDiagnostic
import dev.marrow.weave.PatchDiagnosticCode
import dev.marrow.weave.PatchOperation

/**
 * Java serialization skips the transient operationId and diagnostic fields, so a deserialized copy
 * keeps its code and message but has null in both.
 */
class PatchTransformException private constructor(
    val code: Code,
    @field:Transient val operationId: PatchOperation.OperationId?,
    @field:Transient val diagnostic: PatchDiagnostic?,
    message: String,
    cause: Throwable?
) : IllegalArgumentException(message, cause) {
    /**
     * codeFor never yields TARGET_OWNER_MISMATCH, SCHEMA_CHANGE or LOCAL_CAPTURE_UNRESOLVED, so
     * these come only from the explicit-code constructor.
     */
    enum class Code {
        TARGET_OWNER_MISMATCH,
        METHOD_CARDINALITY_MISMATCH,
        ANCHOR_CARDINALITY_MISMATCH,
        HANDLER_DESCRIPTOR_MISMATCH,
        CLASSFILE_VERIFY_FAILED,
        SCHEMA_CHANGE,
        GENERATION_COMPOSITION_CONFLICT,
        UNSUPPORTED_OPERATION,
        LOCAL_CAPTURE_UNRESOLVED
    }

    @JvmOverloads
    constructor(
        code: Code,
        operationId: PatchOperation.OperationId?,
        message: String,
        cause: Throwable? = null
    ) : this(code, operationId, null, message, cause)

    @JvmOverloads
    constructor(
        diagnostic: PatchDiagnostic,
        cause: Throwable? = null
    ) : this(
        code = codeFor(diagnostic.code),
        operationId = diagnostic.operationId,
        diagnostic = diagnostic,
        message = diagnostic.render(),
        cause = cause
    )

    private companion object {
        const val serialVersionUID: Long = 1L

        // The when has no else branch, so every PatchDiagnosticCode must be mapped here or the
        // code will not compile. Several diagnostic codes fold into one Code; for example, all
        // four composition codes become GENERATION_COMPOSITION_CONFLICT.
        fun codeFor(code: PatchDiagnosticCode): Code = when (code) {
            PatchDiagnosticCode.CARRIER_SHAPE_INVALID,
            PatchDiagnosticCode.PROCEED_ALIAS_HETEROGENEOUS_SITE,
            PatchDiagnosticCode.HANDLER_SHAPE_HETEROGENEOUS_EXPANSION,
            PatchDiagnosticCode.PHYSICAL_DESCRIPTOR_MISMATCH -> Code.HANDLER_DESCRIPTOR_MISMATCH

            PatchDiagnosticCode.DEPENDENCY_EXPANSION_EMPTY -> Code.METHOD_CARDINALITY_MISMATCH
            PatchDiagnosticCode.PHYSICAL_DUPLICATE_REPLACEMENT,
            PatchDiagnosticCode.PHYSICAL_COMPOSITION_ORDER_REQUIRED,
            PatchDiagnosticCode.PHYSICAL_COMPOSITION_ORDER_IMPOSSIBLE,
            PatchDiagnosticCode.PHYSICAL_COMPOSITION_AUTHORITY_CONFLICT ->
                Code.GENERATION_COMPOSITION_CONFLICT

            PatchDiagnosticCode.SOURCE_INSTRUCTION_PROVENANCE_LOST ->
                Code.ANCHOR_CARDINALITY_MISMATCH
            PatchDiagnosticCode.TARGET_VISIBILITY_VIOLATION -> Code.CLASSFILE_VERIFY_FAILED
            PatchDiagnosticCode.MALFORMED_PATCH_IR -> Code.UNSUPPORTED_OPERATION
        }
    }
}
