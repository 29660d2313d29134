/*
 * Builds invokedynamic call-site descriptors that bind a patch operation to bootstrap methods, and
 * emits the bytecode that rewrites one method in a class. Every site is named "modulo$patch" and
 * carries a string id and an int index as static arguments, while the original variants also carry
 * the handle or constant being patched. The operand helpers move stack values into fresh locals
 * and back, so the surrounding code can inspect or reuse them. Each helper maps a ClassDesc to the
 * load or store kind it needs.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import java.lang.classfile.ClassModel
import java.lang.classfile.ClassTransform
import java.lang.classfile.CodeBuilder
import java.lang.classfile.CodeTransform
import java.lang.classfile.MethodModel
import java.lang.classfile.MethodTransform
import java.lang.classfile.TypeKind
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.DirectMethodHandleDesc
import java.lang.constant.DynamicCallSiteDesc
import java.lang.constant.DynamicConstantDesc
import java.lang.constant.MethodTypeDesc

// Views Kotlin values (String, Int) as constant descriptors for bootstrap arguments.
private fun constant(value: Any?): ConstantDesc = value as ConstantDesc

internal fun noopSite(operation: PatchOperation, type: MethodTypeDesc, index: Int): DynamicCallSiteDesc =
    site(BSM_NOOP, type, operation.operationId, index)

internal fun identitySite(operation: PatchOperation, type: MethodTypeDesc, index: Int): DynamicCallSiteDesc =
    site(BSM_IDENTITY, type, operation.operationId, index)

internal fun decisionSite(operation: PatchOperation, type: MethodTypeDesc, index: Int): DynamicCallSiteDesc =
    site(BSM_DECISION, type, operation.operationId, index)

/**
 * Passes the operation id as both binding id and logical alias, so the two names always match for
 * a non-composed site.
 */
internal fun originalSite(
    operation: PatchOperation,
    type: MethodTypeDesc,
    index: Int,
    original: DirectMethodHandleDesc,
): DynamicCallSiteDesc =
    physicalOriginalSite(
        bindingId = operation.operationId.value,
        type = type,
        index = index,
        original = original,
        logicalAlias = operation.operationId.value,
    )

/**
 * Static arguments go in the fixed order binding id, index, original handle, alias, and the
 * bootstrap reads them by position.
 */
internal fun physicalOriginalSite(
    bindingId: String,
    type: MethodTypeDesc,
    index: Int,
    original: DirectMethodHandleDesc,
    logicalAlias: String,
): DynamicCallSiteDesc =
    DynamicCallSiteDesc.of(
        BSM_ORIGINAL,
        "modulo\$patch",
        type,
        constant(bindingId),
        constant(index),
        original,
        constant(logicalAlias),
    )

internal fun physicalConstantOriginalSite(
    bindingId: String,
    type: MethodTypeDesc,
    index: Int,
    original: ConstantDesc,
): DynamicCallSiteDesc {
    // Rejects constants the bootstrap cannot take as a plain original value.
    require(original != ConstantDescs.NULL) { "NULL constant originals are unsupported" }
    require(original !is DynamicConstantDesc<*>) { "ConstantDynamic originals are unsupported" }
    return DynamicCallSiteDesc.of(
        BSM_CONSTANT_ORIGINAL,
        "modulo\$patch",
        type,
        constant(bindingId),
        constant(index),
        original,
    )
}

internal fun receiverSite(operation: PatchOperation, type: MethodTypeDesc, index: Int): DynamicCallSiteDesc =
    site(BSM_RECEIVER, type, operation.operationId, index)

/**
 * Shared builder for the sites whose only static arguments are the operation id and the index.
 */
private fun site(
    bootstrap: DirectMethodHandleDesc,
    type: MethodTypeDesc,
    operationId: PatchOperation.OperationId,
    index: Int,
): DynamicCallSiteDesc = DynamicCallSiteDesc.of(
    bootstrap,
    "modulo\$patch",
    type,
    constant(operationId.value),
    constant(index),
)

/**
 * Matches by reference identity, so target must be a MethodModel taken from this same model; other
 * methods pass through unchanged.
 */
internal fun transformMethod(model: ClassModel, target: MethodModel, transform: CodeTransform): ByteArray =
    CLASS_FILE.transformClass(
        model,
        ClassTransform.transformingMethods(
            { method -> method === target },
            MethodTransform.transformingCode(transform),
        ),
    )

/**
 * Returns one local slot per operand, in operand order; an empty list emits nothing.
 */
internal fun spillOperands(builder: CodeBuilder, operands: List<ClassDesc>): IntArray {
    val slots = IntArray(operands.size)
    for (index in operands.indices) {
        slots[index] = EngineLocalProvenance.allocate(builder, loadableKind(operands[index]))
    }
    // The last operand sits on top of the stack, so stores run in reverse: for [int, long], the
    // long goes to slots[1] first, then the int to slots[0].
    for (index in operands.indices.reversed()) {
        store(builder, operands[index], slots[index])
    }
    return slots
}

internal fun reloadOperands(
    builder: CodeBuilder,
    operands: List<ClassDesc>,
    locals: IntArray,
) {
    // Loading in forward order restores the stack exactly as spillOperands found it; locals must
    // come from that call with the same list.
    for (index in operands.indices) {
        load(builder, operands[index], locals[index])
    }
}

internal fun load(builder: CodeBuilder, type: ClassDesc, local: Int) {
    builder.loadLocal(loadableKind(type), local)
}

internal fun store(builder: CodeBuilder, type: ClassDesc, local: Int) {
    builder.storeLocal(loadableKind(type), local)
}

internal fun loadableKind(type: ClassDesc): TypeKind {
    // asLoadable folds boolean, byte, char and short into int, matching the JVM's local slot
    // kinds.
    val kind = TypeKind.from(type).asLoadable()
    require(kind != TypeKind.VOID) { "void is not a loadable patch operand" }
    return kind
}

internal fun duplicateForObservation(builder: CodeBuilder, type: ClassDesc) {
    // long and double take two stack slots and need dup2; void leaves nothing to copy.
    when (type.descriptorString()) {
        "V" -> Unit
        "J", "D" -> builder.dup2()
        else -> builder.dup()
    }
}
