package dev.marrow.weave.engine

import dev.marrow.weave.PlanOwner
import dev.marrow.weave.bootstrap.PatchBootstrap
import java.lang.classfile.ClassFile
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs

/**
 * The JVM caps a method's code array at 65535 bytes.
 */
internal const val JVM_CODE_LENGTH_LIMIT = 65_535
internal const val MAX_INSPECTION_ATOMS = 4_096
internal const val MAX_DIFF_ATOMS = 96
// JVM method descriptors have a hard 255-slot ceiling.
internal const val MAX_DECISION_INPUT_SLOTS = 252
internal const val MAX_REWRITE_INPUT_SLOTS = 250
private const val MAX_INITIALIZED_THIS_TRIALS_PER_CLASS = 96

/**
 * Stack maps are regenerated for rewritten code. NEW_POOL gives each output a fresh constant pool
 * instead of reusing the input's. Frame merging resolves class hierarchy through
 * LoweringHierarchy.
 */
internal val CLASS_FILE: ClassFile =
        ClassFile.of(
            ClassFile.StackMapsOption.GENERATE_STACK_MAPS,
            ClassFile.ConstantPoolSharingOption.NEW_POOL,
            ClassFile.ClassHierarchyResolverOption.of(LoweringHierarchy::classInfo),
        )

private val BOOTSTRAP =
        ClassDesc.of(
            PatchBootstrap::class.java.name,
        )

internal val BOOTSTRAP_OWNER: ClassDesc = BOOTSTRAP
internal const val CONTINUE_FIELD = "CONTINUE"

// Bootstrap method descriptors for the dynamic call sites emitted into patched classes.
internal val BSM_NOOP =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapNoop",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
        )

internal val BSM_IDENTITY =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapIdentity",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
        )

/**
 * Unlike the other bootstraps, this one also takes a MethodHandle and a String as static
 * arguments.
 */
internal val BSM_ORIGINAL =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapOriginal",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
            ConstantDescs.CD_MethodHandle,
            ConstantDescs.CD_String,
        )

/**
 * Carries one Object static argument after the name and int.
 */
internal val BSM_CONSTANT_ORIGINAL =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapConstantOriginal",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
            ConstantDescs.CD_Object,
        )

internal val BSM_RECEIVER =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapReceiver",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
        )

internal val BSM_DECISION =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapDecision",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
        )

/**
 * Prefixes the message with the owning package in brackets. The failure is returned unchanged when
 * it has a diagnostic, no owner or no message, or when the message already starts with "[", so
 * repeated calls never prefix twice.
 */
internal fun attribute(
    failure: PatchTransformException,
    owningPackage: PlanOwner?,
): PatchTransformException {
    val message = failure.message
    if (
        failure.diagnostic != null ||
        owningPackage == null ||
        message == null ||
        message.startsWith("[")
    )
        return failure
    return PatchTransformException(
        failure.code,
        failure.operationId,
        "[${owningPackage.value}] $message",
        failure.cause,
    )
}
