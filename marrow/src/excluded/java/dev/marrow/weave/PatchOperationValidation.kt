package dev.marrow.weave

import java.util.Collections
import java.util.TreeSet

/**
 * RECEIVER and FULL capture are rejected only on "<init>"; every other capture is allowed on
 * constructors, and both are allowed on other methods.
 */
internal fun requireModifyContext(
    context: PatchOperation.ContextCapture,
    target: PatchOperation.MethodTarget,
) {
    require(
        (context != PatchOperation.ContextCapture.RECEIVER && context != PatchOperation.ContextCapture.FULL) ||
            target.methodName != "<init>",
    ) { "Receiver context is forbidden in constructors" }
}

// A constructor cannot be skipped, so a short-circuiting decision on one could never take effect.
internal fun requireModifyDecision(
    decides: Boolean,
    target: PatchOperation.MethodTarget,
) {
    require(
        !decides || target.methodName != "<init>",
    ) { "a modify decision cannot short-circuit a constructor" }
}

/**
 * WRAP must carry a proceed carrier; every other mode must carry none and must not claim
 * exactlyOnce.
 */
internal fun requireRewriteShape(
    mode: PatchOperation.RewriteMode,
    proceed: PatchOperation.ProceedCarrier?,
    exactlyOnce: Boolean,
) {
    if (mode == PatchOperation.RewriteMode.WRAP) {
        require(proceed != null) { "wrap requires a typed proceed carrier" }
    } else {
        // replace invokes nothing and so carries no proceed; condition decides rather than wraps, so
        // exactly-once is meaningless for it.
        require(proceed == null && !exactlyOnce) {
            "replace and condition carry no proceed and no exactlyOnce contract"
        }
    }
}

internal fun dependencies(value: Set<PatchOperation.OperationId>): Set<PatchOperation.OperationId> =
    immutableSorted(value, "after")

/**
 * The skip list is copied so later changes to the caller's list cannot alter the anchor.
 */
internal fun immutableAnchor(anchor: PatchOperation.InjectAnchor): PatchOperation.InjectAnchor = when (anchor) {
    is PatchOperation.InjectAnchor.InvokeAssign -> anchor.copy(skip = java.util.List.copyOf(anchor.skip))
    else -> anchor
}

/** The invocation phase an instruction anchor applies at, or null for non-instruction anchors. */
internal fun instructionPhase(anchor: PatchOperation.InjectAnchor): PatchOperation.InvocationPhase? =
    when (anchor) {
        is PatchOperation.InjectAnchor.Invoke ->
            when {
                // A positive by offset always yields POST, whatever the timing; the Field branch
                // follows the same rule.
                anchor.by > 0 -> PatchOperation.InvocationPhase.POST
                anchor.timing == PatchOperation.Timing.BEFORE -> PatchOperation.InvocationPhase.PRE
                else -> PatchOperation.InvocationPhase.POST
            }
        is PatchOperation.InjectAnchor.Field ->
            when {
                anchor.by > 0 -> PatchOperation.InvocationPhase.POST
                anchor.timing == PatchOperation.Timing.BEFORE -> PatchOperation.InvocationPhase.PRE
                else -> PatchOperation.InvocationPhase.POST
            }
        is PatchOperation.InjectAnchor.Constant -> PatchOperation.InvocationPhase.PRE
        is PatchOperation.InjectAnchor.Intrinsic -> PatchOperation.InvocationPhase.PRE
        is PatchOperation.InjectAnchor.InvokeAssign -> PatchOperation.InvocationPhase.ASSIGN
        else -> null
    }

/**
 * Conflict key of an anchor within a target method: the target plus the anchored instruction.
 * Invoke and invoke-assign anchors on the same invocation share a key; other anchors take the
 * generic anchor key.
 */
internal fun instructionConflictKey(
    target: PatchOperation.MethodTarget,
    anchor: PatchOperation.InjectAnchor,
): String = when (anchor) {
    is PatchOperation.InjectAnchor.Invoke -> "${target.key()}:invoke:${anchor.invocation.key()}"
    is PatchOperation.InjectAnchor.Field -> "${target.key()}:field:${anchor.field.key()}"
    is PatchOperation.InjectAnchor.Constant -> "${target.key()}:constant:${anchor.constant.key()}"
    is PatchOperation.InjectAnchor.Intrinsic -> "${target.key()}:intrinsic:${anchor.intrinsic.key()}"
    is PatchOperation.InjectAnchor.InvokeAssign -> "${target.key()}:invoke:${anchor.invocation.key()}"
    else -> "${target.key()}:${anchor.key()}"
}

/**
 * The input is already a Set, so a duplicate here means two distinct items that compareTo treats
 * as equal.
 */
private fun <T : Comparable<T>> immutableSorted(value: Set<T>, label: String): Set<T> {
    val sorted = TreeSet<T>()
    value.forEach { item ->
        require(sorted.add(item)) { "$label contains a duplicate" }
    }
    // Returns a read-only view over a fresh TreeSet, iterated in natural order.
    return Collections.unmodifiableSet(sorted)
}
