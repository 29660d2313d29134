/*
 * Guards that reject a patch operation before code is emitted: a handler whose declared method
 * type differs from the one the site needs, an observed physical method type that differs from the
 * expected one, and sites whose parameters need too many JVM slots. Each guard throws
 * PatchTransformException, built either by failure with the operation id and a message, or
 * directly from a diagnostic code. The slot checks count JVM slots rather than parameters, so long
 * and double count twice.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchDiagnostic
import dev.marrow.weave.PatchDiagnosticCode
import dev.marrow.weave.PatchOperation

import java.lang.classfile.TypeKind
import java.lang.constant.MethodTypeDesc
import java.lang.invoke.MethodType

// ── Handler contracts ──────────────────────────────────────────────────

internal fun requireHandler(operation: PatchOperation, expected: MethodTypeDesc) {
    val handler = operation.handler
    // Comparison is exact equality of the whole descriptor, so a handler with a wider or subtype
    // parameter still fails.
    if (handler.methodType != expected) {
        throw failure(
            PatchTransformException.Code.HANDLER_DESCRIPTOR_MISMATCH, operation.operationId,
            "Handler ${handler.value} has descriptor ${handler.methodType.descriptorString()}; " +
                "expected ${expected.descriptorString()}",
        )
    }
}

internal fun requirePhysicalDescriptor(observed: MethodType, expected: MethodType) {
    if (observed != expected) throw PatchTransformException(
        PatchDiagnostic(PatchDiagnosticCode.PHYSICAL_DESCRIPTOR_MISMATCH),
    )
}

internal fun targetVisibilityViolation(cause: Throwable? = null): PatchTransformException =
    PatchTransformException(PatchDiagnostic(PatchDiagnosticCode.TARGET_VISIBILITY_VIOLATION), cause)

internal fun requireDecisionArity(operation: PatchOperation, siteType: MethodTypeDesc) {
    val slots = parameterSlots(siteType)
    // Boundary: exactly 252 slots passes and 253 fails; a site of (JI)V uses 3 slots.
    if (slots <= 252) return
    throw failure(
        PatchTransformException.Code.UNSUPPORTED_OPERATION,
        operation.operationId, "Decision handler site uses $slots JVM input slots; the supported maximum is 252",
    )
}

/** modify-args sites share the 252-slot ceiling of decision handler sites. */
internal fun requireArgsArity(operation: PatchOperation, siteType: MethodTypeDesc) {
    val slots = parameterSlots(siteType)
    if (slots <= 252) return
    throw failure(
        PatchTransformException.Code.UNSUPPORTED_OPERATION,
        operation.operationId,
        "modify-args site uses $slots JVM input slots; the supported maximum is 252",
    )
}

/** Rewrite sites are limited to 250 JVM parameter slots. */
internal fun requireRewriteArity(operation: PatchOperation, siteType: MethodTypeDesc) {
    val slots = parameterSlots(siteType)
    // The ceiling is two slots lower than for decision and modify-args sites, so a 251-slot site
    // passes those checks but fails here.
    if (slots <= 250) return
    throw failure(
        PatchTransformException.Code.UNSUPPORTED_OPERATION,
        operation.operationId,
        "Rewrite site uses $slots JVM input slots; the supported maximum is 250",
    )
}

/**
 * asLoadable folds boolean, byte, char and short into int, and slotSize gives 2 for long and
 * double and 1 otherwise; (JDLjava/lang/String;I)V sums to 2+2+1+1 = 6. No receiver slot is added.
 */
private fun parameterSlots(type: MethodTypeDesc): Int =
    type.parameterList().sumOf { TypeKind.from(it).asLoadable().slotSize() }
