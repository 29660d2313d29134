/*
 * Builds inspection records for bytecode patch operations: per-operation receipts, counts and
 * listings of the instruction sites an operation targets, and before/after instruction diffs for
 * each method. Instructions are flattened into InstructionAtom values that hold a position among
 * real instructions, an opcode name and bounded text, and both the diff listing and the site
 * listing number them the same way. observedSites and selectedSites each branch first on the
 * operation kind and its anchor; a null result falls through to a shared second branch for entry,
 * overwrite, initialized-this and return anchors. Output is capped at 4096 atoms per method, 96
 * sites or hunk entries, and 512 characters of text per atom.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.Digest
import dev.marrow.weave.PatchOperation
import dev.marrow.weave.engine.PatchInspectionSnapshot.ClassInspection
import dev.marrow.weave.engine.PatchInspectionSnapshot.DiffHunk
import dev.marrow.weave.engine.PatchInspectionSnapshot.InstructionAtom
import dev.marrow.weave.engine.PatchInspectionSnapshot.MethodDiff
import dev.marrow.weave.engine.PatchInspectionSnapshot.OperationReceipt
import dev.marrow.weave.engine.PatchInspectionSnapshot.Outcome
import java.lang.classfile.ClassModel
import java.lang.classfile.Instruction
import java.lang.classfile.MethodModel
import java.lang.classfile.instruction.FieldInstruction
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.ReturnInstruction
import java.util.Locale

/**
 * The second constructor argument is always null here; only the conflict code and the caller's
 * message vary.
 */
fun compositionFailure(message: String): PatchTransformException =
  PatchTransformException(PatchTransformException.Code.GENERATION_COMPOSITION_CONFLICT, null, message)

/**
 * The before map must be keyed with methodKey, because each key is matched against methodKey of
 * the transformed methods. A key with no such method is skipped, and transformed methods missing
 * from the map get no diff.
 */
fun inspection(
  owner: String,
  effectiveFingerprint: Digest,
  transformed: ByteArray,
  transformedModel: ClassModel,
  before: Map<String, List<InstructionAtom>>,
  receipts: List<OperationReceipt>,
): ClassInspection {
  val diffs = mutableListOf<MethodDiff>()
  var truncated = false
  before.forEach { (key, beforeAtoms) ->
    val method = transformedModel.methods().firstOrNull { methodKey(it) == key }
      ?: return@forEach
    // The after listing uses the same atoms function that produced the before listing, so equal
    // instructions at equal positions compare equal.
    val after = atoms(method)
    // Either side reaching the atom cap means the recorded listing was cut short.
    truncated = truncated || beforeAtoms.size >= 4096 || after.size >= 4096
    diffs += diff(method, beforeAtoms, after)
  }
  // The class is identified by the caller's effective fingerprint and by a fresh digest of the
  // transformed bytes; truncated is true if any single method hit the atom cap.
  return ClassInspection(
    owner,
    effectiveFingerprint.value,
    Digest.of(transformed).value,
    receipts,
    diffs,
    truncated,
  )
}

/**
 * Flattens the operation, its target method and an optional physical site receipt into one
 * OperationReceipt. When physicalReceipt is null, its six trailing fields are null.
 */
fun receipt(
  operation: PatchOperation,
  observedCardinality: Int,
  selectedSites: List<InstructionAtom>,
  outcome: Outcome,
  diagnostic: String,
  beforeSha256: String,
  afterSha256: String,
  physicalReceipt: LogicalSiteReceipt? = null,
): OperationReceipt {
  val target = operation.target
  // A mismatched operation id throws IllegalArgumentException before any receipt is built; a null
  // physical receipt is always accepted.
  require(physicalReceipt == null || physicalReceipt.operationId == operation.operationId) {
    "physical receipt operation does not match ${operation.operationId}"
  }
  // The expected count comes from the operation's anchor, while the observed count and the
  // selected sites come from the caller, for example from observedSites and selectedSites.
  return OperationReceipt(
    operation.operationId.value,
    operation.kind.name,
    target.ownerBinaryName,
    target.methodName,
    target.methodType.descriptorString(),
    operation.normalizedSelector(),
    operation.expectedCardinality(),
    observedCardinality,
    selectedSites,
    outcome,
    diagnostic,
    beforeSha256,
    afterSha256,
    physicalReceipt?.physicalSiteKey?.bindingId,
    physicalReceipt?.physicalSiteIndex,
    physicalReceipt?.sourceSite?.let(::sourceId),
    physicalReceipt?.baselineOrdinal,
    physicalReceipt?.siteType?.descriptorString(),
    physicalReceipt?.bridgeType?.descriptorString(),
    physicalReceipt?.compositionRole(),
  )
}

/**
 * For example, method key "run()V" with baseline ordinal 3 gives "run()V@3".
 */
private fun sourceId(source: SourceInstructionId): String =
  "${source.methodKey}@${source.baselineOrdinal}"

/**
 * Every role except REPLACEMENT embeds compositionIndex and throws IllegalArgumentException if it
 * is null; WRAP with index 2 renders as "WRAP(2)".
 */
private fun LogicalSiteReceipt.compositionRole(): String = when (compositionRole) {
  CompositionRole.REPLACEMENT -> "REPLACEMENT"
  CompositionRole.WRAP -> "WRAP(${requireNotNull(compositionIndex)})"
  CompositionRole.MODIFY -> "MODIFY(${requireNotNull(compositionIndex)})"
  CompositionRole.MODIFY_ARGS -> "MODIFY_ARGS(${requireNotNull(compositionIndex)})"
  CompositionRole.CONDITION -> "CONDITION(${requireNotNull(compositionIndex)})"
}

/**
 * Uses the cardinality carried by the anchor where one is listed here; Inject anchors other than
 * Invoke and Field, and unlisted operation kinds, use the target's cardinality.
 */
private fun PatchOperation.expectedCardinality(): Int = when (this) {
  is PatchOperation.Inject -> when (val anchor = anchor) {
    is PatchOperation.InjectAnchor.Invoke -> anchor.invocation.expectedCardinality
    is PatchOperation.InjectAnchor.Field -> anchor.field.expectedCardinality
    else -> target.expectedCardinality
  }
  is PatchOperation.ModifyArgument -> anchor.expectedCardinality
  is PatchOperation.ModifyArgs -> anchor.expectedCardinality
  is PatchOperation.ModifyReceiver -> anchor.expectedCardinality
  is PatchOperation.InvokeRewrite -> anchor.expectedCardinality
  is PatchOperation.FieldRewrite -> anchor.expectedCardinality
  is PatchOperation.NewRewrite -> anchor.expectedCardinality
  is PatchOperation.ModifyInvokeResult -> anchor.expectedCardinality
  is PatchOperation.ModifyFieldValue -> anchor.expectedCardinality
  is PatchOperation.ModifyNewResult -> anchor.expectedCardinality
  else -> target.expectedCardinality
}

private fun PatchOperation.normalizedSelector(): String = boundaryKey

/**
 * Counts the sites in the target's code that the operation would act on. orElseThrow throws
 * NoSuchElementException for a method without code. Branches that give null fall through to the
 * second when; ModifyVariable with an unlisted anchor gives 0, so it never reaches the fallback.
 */
fun observedSites(
  target: MethodModel,
  operation: PatchOperation,
  initializedThisBoundaryOrdinals: List<Int>,
): Int = when (operation) {
  is PatchOperation.Inject -> when (val anchor = operation.anchor) {
    is PatchOperation.InjectAnchor.Invoke -> countInvokeMatches(target, anchor.invocation)
    is PatchOperation.InjectAnchor.InvokeAssign -> countInvokeMatches(target, anchor.invocation)
    is PatchOperation.InjectAnchor.Field ->
      target.code().orElseThrow().elementList().count { it is FieldInstruction &&
        matches(it, anchor.field) }
    is PatchOperation.InjectAnchor.Intrinsic -> countIntrinsicMatches(target, anchor.intrinsic)
    is PatchOperation.InjectAnchor.Constant -> countConstantMatches(target, anchor.constant)
    else -> null
  }
  is PatchOperation.ModifyArgument -> target.code().orElseThrow().elementList().count { it is InvokeInstruction && matches(it, operation.anchor) }
  is PatchOperation.InvokeRewrite -> target.code().orElseThrow().elementList().count { it is InvokeInstruction && matches(it, operation.anchor) }
  is PatchOperation.FieldRewrite -> target.code().orElseThrow().elementList().count { it is FieldInstruction && matches(it, operation.anchor) }
  is PatchOperation.NewRewrite -> target.code().orElseThrow().elementList().count { it is InvokeInstruction && matchesConstructor(it, operation.anchor) }
  is PatchOperation.ModifyInvokeResult -> target.code().orElseThrow().elementList().count { it is InvokeInstruction && matches(it, operation.anchor) }
  is PatchOperation.ModifyFieldValue -> target.code().orElseThrow().elementList().count { it is FieldInstruction && matches(it, operation.anchor) }
  is PatchOperation.ModifyNewResult -> target.code().orElseThrow().elementList().count { it is InvokeInstruction && matchesConstructor(it, operation.anchor) }
  is PatchOperation.ModifyConstantValue -> countConstantMatches(target, operation.anchor)
  is PatchOperation.ModifyIntrinsicValue -> countIntrinsicMatches(target, operation.anchor)
  is PatchOperation.ModifyReceiver -> countInvokeMatches(target, operation.anchor)
  is PatchOperation.ModifyArgs -> countInvokeMatches(target, operation.anchor)
  is PatchOperation.ModifyVariable -> when (val anchor = operation.anchor) {
    is PatchOperation.InjectAnchor.MethodEntry -> 1
    is PatchOperation.InjectAnchor.NormalReturn, is PatchOperation.InjectAnchor.TailReturn ->
      if (anchor is PatchOperation.InjectAnchor.TailReturn) 1 else reachableReturnOrdinals(target, operation.operationId).size
    is PatchOperation.InjectAnchor.Invoke -> countInvokeMatches(target, anchor.invocation)
    is PatchOperation.InjectAnchor.Field ->
      target.code().orElseThrow().elementList().count { it is FieldInstruction &&
        matches(it, anchor.field) }
    is PatchOperation.InjectAnchor.Constant -> countConstantMatches(target, anchor.constant)
    is PatchOperation.InjectAnchor.Intrinsic -> countIntrinsicMatches(target, anchor.intrinsic)
    else -> 0
  }
  is PatchOperation.ConstantRewrite -> countConstantMatches(target, operation.anchor)
  else -> null
} ?: when {
  // Fallback for anchors that are not matched against instructions: initialized-this uses the
  // caller's boundary ordinals, and entry, exceptional exit, overwrite and tail each count as one
  // site.
  operation is PatchOperation.Inject && operation.anchor is PatchOperation.InjectAnchor.InitializedThis -> initializedThisBoundaryOrdinals.size
  operation is PatchOperation.Inject && operation.anchor is PatchOperation.InjectAnchor.MethodEntry -> 1
  operation is PatchOperation.Inject && operation.anchor is PatchOperation.InjectAnchor.ExceptionalExit -> 1
  operation is PatchOperation.Overwrite -> 1
  // The tail test runs before the every-return test, so an operation that satisfies both counts 1.
  instrumentsTailReturn(operation) -> 1
  instrumentsEveryReturn(operation) -> reachableReturnOrdinals(target, operation.operationId).size
  else -> target.code().orElseThrow().elementList().count { it is ReturnInstruction }
}

/**
 * Lists the instructions the operation selects, in code order. A non-null anchorSelection replaces
 * the matchers, because contains(ordinal) is never null. For InvokeAssign, and for ModifyVariable
 * anchors other than entry and return, a null selection selects nothing.
 */
fun selectedSites(
  target: MethodModel,
  operation: PatchOperation,
  initializedThisBoundaryOrdinals: List<Int>,
  anchorSelection: Set<Int>? = null,
): List<InstructionAtom> {
  val result = mutableListOf<InstructionAtom>()
  // Reachable returns are computed only when a return anchor is involved; otherwise the set is
  // empty, and the final fallback then selects nothing.
  val reachableReturns = if (instrumentsEveryReturn(operation) || instrumentsTailReturn(operation) ||
    operation is PatchOperation.ModifyVariable &&
    (operation.anchor is PatchOperation.InjectAnchor.NormalReturn || operation.anchor is PatchOperation.InjectAnchor.TailReturn)
  ) reachableReturnOrdinals(target, operation.operationId) else emptySet()
  // Ordinals count only Instruction elements, skipping labels and other pseudo-elements, so they
  // match the positions that atoms assigns.
  target.code().orElseThrow().elementList().filterIsInstance<Instruction>().forEachIndexed { ordinal, instruction ->
    val selected = when (operation) {
      is PatchOperation.Inject -> when (val anchor = operation.anchor) {
        is PatchOperation.InjectAnchor.Invoke -> anchorSelection?.contains(ordinal) ?: (instruction is InvokeInstruction && matches(instruction, anchor.invocation))
        is PatchOperation.InjectAnchor.Field -> anchorSelection?.contains(ordinal) ?: (instruction is FieldInstruction && matches(instruction, anchor.field))
        is PatchOperation.InjectAnchor.InvokeAssign -> anchorSelection?.contains(ordinal) == true
        is PatchOperation.InjectAnchor.Constant -> anchorSelection?.contains(ordinal) ?: matchesConstant(instruction, anchor.constant)
        is PatchOperation.InjectAnchor.Intrinsic -> anchorSelection?.contains(ordinal) ?: matchesIntrinsic(instruction, anchor.intrinsic)
        else -> null
      }
      is PatchOperation.ModifyIntrinsicValue -> anchorSelection?.contains(ordinal) ?: matchesIntrinsic(instruction, operation.anchor)
      is PatchOperation.ModifyReceiver -> anchorSelection?.contains(ordinal) ?: (instruction is InvokeInstruction && matches(instruction, operation.anchor))
      is PatchOperation.ModifyVariable -> when (operation.anchor) {
        is PatchOperation.InjectAnchor.MethodEntry -> ordinal == 0
        is PatchOperation.InjectAnchor.NormalReturn -> instruction is ReturnInstruction && ordinal in reachableReturns
        is PatchOperation.InjectAnchor.TailReturn ->
          instruction is ReturnInstruction && ordinal == reachableReturns.maxOrNull()
        else -> anchorSelection?.contains(ordinal) == true
      }
      is PatchOperation.ModifyConstantValue -> anchorSelection?.contains(ordinal) ?: matchesConstant(instruction, operation.anchor)
      is PatchOperation.ConstantRewrite -> anchorSelection?.contains(ordinal) ?: matchesConstant(instruction, operation.anchor)
      is PatchOperation.ModifyArgument -> anchorSelection?.contains(ordinal) ?: (instruction is InvokeInstruction && matches(instruction, operation.anchor))
      is PatchOperation.ModifyArgs -> anchorSelection?.contains(ordinal) ?: (instruction is InvokeInstruction && matches(instruction, operation.anchor))
      is PatchOperation.InvokeRewrite -> anchorSelection?.contains(ordinal) ?: (instruction is InvokeInstruction && matches(instruction, operation.anchor))
      is PatchOperation.FieldRewrite -> anchorSelection?.contains(ordinal) ?: (instruction is FieldInstruction && matches(instruction, operation.anchor))
      is PatchOperation.NewRewrite -> anchorSelection?.contains(ordinal) ?: (instruction is InvokeInstruction && matchesConstructor(instruction, operation.anchor))
      is PatchOperation.ModifyInvokeResult -> anchorSelection?.contains(ordinal) ?: (instruction is InvokeInstruction && matches(instruction, operation.anchor))
      is PatchOperation.ModifyFieldValue -> anchorSelection?.contains(ordinal) ?: (instruction is FieldInstruction && matches(instruction, operation.anchor))
      is PatchOperation.ModifyNewResult -> anchorSelection?.contains(ordinal) ?: (instruction is InvokeInstruction && matchesConstructor(instruction, operation.anchor))
      else -> null
    } ?: when {
      // ExceptionalExit selects no instruction here, even though observedSites counts it as one
      // site.
      operation is PatchOperation.Inject && operation.anchor is PatchOperation.InjectAnchor.InitializedThis -> ordinal in initializedThisBoundaryOrdinals
      operation is PatchOperation.Inject && operation.anchor is PatchOperation.InjectAnchor.ExceptionalExit -> false
      operation is PatchOperation.Inject && operation.anchor is PatchOperation.InjectAnchor.MethodEntry -> ordinal == 0
      operation is PatchOperation.Overwrite -> ordinal == 0
      // The tail is the highest reachable return ordinal: reachable returns {4, 9, 15} select only
      // 15. An empty set makes maxOrNull null, so nothing is selected.
      instrumentsTailReturn(operation) -> instruction is ReturnInstruction && ordinal == reachableReturns.maxOrNull()
      else -> instruction is ReturnInstruction && ordinal in reachableReturns
    }
    if (selected) {
      // A 97th match returns the first 96 sites, and nothing in the result marks the cut.
      if (result.size >= 96) return result.toList()
      result += InstructionAtom(ordinal, instruction.opcode().name, atomText(instruction.toString()))
    }
  }
  return result.toList()
}

private fun countIntrinsicMatches(target: MethodModel, anchor: PatchOperation.IntrinsicAnchor): Int =
  target.code().orElseThrow().elementList().filterIsInstance<Instruction>().count { matchesIntrinsic(it, anchor) }

private fun countConstantMatches(target: MethodModel, anchor: PatchOperation.ConstantAnchor): Int =
  target.code().orElseThrow().elementList().filterIsInstance<Instruction>().count { matchesConstant(it, anchor) }

/**
 * && binds tighter than ||, so this is true for an Inject with a TailReturn anchor or for a
 * ModifyReturn whose tail flag is set.
 */
fun instrumentsTailReturn(operation: PatchOperation): Boolean =
  operation is PatchOperation.Inject && operation.anchor is PatchOperation.InjectAnchor.TailReturn ||
    operation is PatchOperation.ModifyReturn && operation.tail

/**
 * Each atom's ordinal is result.size at the time it is added, which is its index among the
 * method's real instructions. At most 4096 atoms are kept, so inspection also flags a method of
 * exactly 4096 instructions as truncated.
 */
fun atoms(method: MethodModel): List<InstructionAtom> {
  val result = mutableListOf<InstructionAtom>()
  method.code().orElseThrow().elementList().filterIsInstance<Instruction>().forEach { instruction ->
    if (result.size >= 4096) return result.toList()
    result += InstructionAtom(result.size, instruction.opcode().name, atomText(instruction.toString()))
  }
  return result.toList()
}

private fun diff(method: MethodModel, before: List<InstructionAtom>, after: List<InstructionAtom>): MethodDiff {
  // A single hunk covers everything between the common prefix and the common suffix.
  var prefix = 0
  // The prefix is the count of leading atoms that are equal, ordinal included, on both sides.
  while (prefix < before.size && prefix < after.size && before[prefix] == after[prefix]) prefix++
  var suffix = 0
  // The suffix is bounded by size minus prefix, so prefix and suffix never overlap. For before
  // [A,B,C] and after [A,X,C] the prefix is 1 and the suffix is 1, so the hunk at 1 holds [B]
  // against [X].
  while (suffix < before.size - prefix && suffix < after.size - prefix &&
    before[before.size - 1 - suffix] == after[after.size - 1 - suffix]
  ) suffix++
  val beforeChanged = before.subList(prefix, minOf(before.size - suffix, prefix + 96))
  val afterChanged = after.subList(prefix, minOf(after.size - suffix, prefix + 96))
  // Flags the diff when either changed region is longer than the 96 atoms kept.
  val truncated = before.size - suffix - prefix > 96 || after.size - suffix - prefix > 96
  // No hunk is emitted only when prefix covers both lists entirely; both sides of the hunk start
  // at the same prefix position.
  val hunks = if (prefix == before.size && prefix == after.size) emptyList()
  else listOf(DiffHunk(prefix, prefix, beforeChanged, afterChanged))
  // The digests cover the full listings, not the clipped slices.
  return MethodDiff(method.methodName().stringValue(), method.methodType().stringValue(), atomDigest(before), atomDigest(after), hunks, truncated)
}

/**
 * Hashes the list's string form as UTF-8, so the digest depends on how InstructionAtom renders in
 * toString.
 */
fun atomDigest(atoms: List<InstructionAtom>): String =
  Digest.of(atoms.toString().toByteArray(Charsets.UTF_8)).value

/**
 * The digest of an empty listing, whose string form is "[]".
 */
val EMPTY_ATOM_DIGEST = atomDigest(emptyList())

/**
 * Name followed by descriptor, for example "run" and "()V" give "run()V".
 */
fun methodKey(method: MethodModel): String = method.methodName().stringValue() + method.methodType().stringValue()

fun bounded(value: String?, maximum: Int): String {
  if (value == null || maximum <= 0) return ""
  val result = StringBuilder(minOf(value.length, maximum))
  var index = 0
  while (index < value.length && result.length < maximum) {
    val character = value[index++]
    if (!character.isISOControl()) {
      result.append(character)
      continue
    }
    // Locale.ROOT keeps the lowercase hex digits the same under any default locale.
    val escaped = "\\u%04x".format(Locale.ROOT, character.code)
    // An escape that does not fit stops the copy rather than being cut: "a\nb" with maximum 4
    // keeps "a", since 1 + 6 > 4.
    if (result.length + escaped.length > maximum) break
    result.append(escaped)
  }
  return result.toString()
}

/**
 * Caps each atom's instruction text at 512 characters.
 */
private fun atomText(value: String): String = bounded(value, 512)
