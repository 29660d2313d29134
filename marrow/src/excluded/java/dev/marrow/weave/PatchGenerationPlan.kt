/*
 * Checks a set of per-package patch plans that share one authority scope and freezes them into one
 * generation ordered by package id. compile rejects several kinds of input, each with its own
 * PatchPlanException code: empty or oversized input, a plan under another authority, a repeated
 * package or operation id, a conflict key claimed by two packages, and a target that one package
 * overwrites while another touches it. The accepted plans then feed the derived views: the
 * flattened operation list, the target owner names, and a fingerprint built from each plan's
 * package, build and fingerprint values.
 */
package dev.marrow.weave

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.UncheckedIOException
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.TreeMap
import java.util.TreeSet

/**
 * The constructor is private, so every instance comes out of compile and has passed its checks.
 */
public class PatchGenerationPlan private constructor(
    public val authority: PatchOperation.AuthorityScope,
    packagePlans: List<PatchPlan>,
) {
    public val packagePlans: List<PatchPlan> = java.util.List.copyOf(packagePlans)

    /**
     * Operations appear package by package in package-id order, and each plan keeps its own
     * operation order.
     */
    public val orderedOperations: List<PatchOperation> = java.util.List.copyOf(
        this.packagePlans.flatMap(PatchPlan::orderedOperations),
    )

    /**
     * These are the distinct binary names of the classes that operations target; the TreeSet drops
     * repeats before the immutable copy.
     */
    public val targetOwners: Set<String> = java.util.Set.copyOf(
        this.orderedOperations.mapTo(TreeSet<String>()) { operation -> operation.target.ownerBinaryName },
    )

    /**
     * The digest is computed once from the sorted plans, so the same packages give the same digest
     * whatever order they were passed in.
     */
    public val fingerprint: Digest = fingerprint(authority, this.packagePlans)

    private data class BoundaryOwner(val packageId: PlanOwner)

    public companion object {
        public const val MAXIMUM_PACKAGES: Int = 128

        @JvmStatic
        public fun compile(
            authority: PatchOperation.AuthorityScope,
            input: Collection<PatchPlan>,
        ): PatchGenerationPlan {
            if (input.isEmpty()) {
                throw PatchPlanException(
                    PatchPlanException.Code.EMPTY_PLAN,
                    "Patch generation must not be empty",
                )
            }
            if (input.size > MAXIMUM_PACKAGES) {
                throw PatchPlanException(
                    PatchPlanException.Code.TOO_MANY_PACKAGES,
                    "Patch generation exceeds 128 package plans",
                )
            }
            // Sorting by package id fixes the order used for operations, conflict checks and the
            // fingerprint, while putIfAbsent below detects repeated packages.
            val packages = TreeMap<PlanOwner, PatchPlan>()
            var operationCount = 0
            for (plan in input) {
                if (plan.authority != authority) {
                    throw PatchPlanException(
                        PatchPlanException.Code.AUTHORITY_SCOPE_MISMATCH,
                        "Patch plan ${plan.packageId} belongs to ${plan.authority}, not $authority",
                    )
                }
                val previous = packages.putIfAbsent(plan.packageId, plan)
                if (previous != null) {
                    throw PatchPlanException(
                        PatchPlanException.Code.DUPLICATE_PACKAGE,
                        "Patch generation repeats package ${plan.packageId}",
                    )
                }
                // addExact throws ArithmeticException instead of wrapping on Int overflow; the
                // running total must stay at or under 4096, so two plans of 3000 operations fail
                // on the second.
                operationCount = Math.addExact(operationCount, plan.orderedOperations.size)
                if (operationCount > 4096) {
                    throw PatchPlanException(
                        PatchPlanException.Code.TOO_MANY_OPERATIONS,
                        "Patch generation exceeds 4096 operations",
                    )
                }
            }

            val operationOwners = HashMap<PatchOperation.OperationId, PlanOwner>()
            val conflictOwners = LinkedHashMap<Any, BoundaryOwner>()
            for (plan in packages.values) {
                for (operation in plan.orderedOperations) {
                    val previous = operationOwners.putIfAbsent(operation.operationId, plan.packageId)
                    if (previous != null) {
                        throw PatchPlanException(
                            PatchPlanException.Code.DUPLICATE_OPERATION,
                            "Packages $previous and ${plan.packageId} repeat operation ${operation.operationId}",
                        )
                    }
                    // Operations sharing a conflict key must all belong to the same package.
                    val conflictKey = operation.conflictKey
                    // A key claimed again by the same package is allowed; if packages a and b both
                    // use key K, a claims it first in id order and b's operation throws.
                    val owner = conflictOwners.putIfAbsent(conflictKey, BoundaryOwner(plan.packageId))
                    if (owner != null && owner.packageId != plan.packageId) {
                        throw PatchPlanException(
                            PatchPlanException.Code.OPERATION_CONFLICT,
                            PatchDiagnostic(
                                PatchDiagnosticCode.PHYSICAL_COMPOSITION_AUTHORITY_CONFLICT,
                                operation.operationId,
                                PatchDiagnostic.Target(operation.target),
                            ).render(),
                        )
                    }
                }
            }

            // A target overwritten by one package may not be touched by any other package,
            // including a second package overwriting the same member.
            val overwriteOwners = HashMap<String, PlanOwner>()
            for (plan in packages.values) {
                for (operation in plan.orderedOperations) {
                    if (operation.kind == PatchOperation.OperationKind.OVERWRITE) {
                        // Later packages replace earlier entries, but a double overwrite is still
                        // caught: if a and b both overwrite T, the map holds b, and a's operation
                        // on T then meets b as owner.
                        overwriteOwners[operation.target.key()] = plan.packageId
                    }
                }
            }
            if (overwriteOwners.isNotEmpty()) {
                for (plan in packages.values) {
                    for (operation in plan.orderedOperations) {
                        // Targets that no package overwrites are skipped, and an overwriting
                        // package may still apply other operations to its own target.
                        val overwriteOwner = overwriteOwners[operation.target.key()] ?: continue
                        if (overwriteOwner != plan.packageId) {
                            throw PatchPlanException(
                                PatchPlanException.Code.OPERATION_CONFLICT,
                                PatchDiagnostic(
                                    PatchDiagnosticCode.PHYSICAL_COMPOSITION_AUTHORITY_CONFLICT,
                                    operation.operationId,
                                    PatchDiagnostic.Target(operation.target),
                                ).render(),
                            )
                        }
                    }
                }
            }
            return PatchGenerationPlan(authority, java.util.List.copyOf(packages.values))
        }

        // Each string is length-prefixed, so neighbouring fields cannot run together: owner "ab"
        // with build "c" encodes differently from "a" with "bc".
        private fun fingerprint(
            authority: PatchOperation.AuthorityScope,
            plans: List<PatchPlan>,
        ): Digest = try {
            val buffer = ByteArrayOutputStream()
            DataOutputStream(buffer).use { output ->
                writeText(output, "dev.marrow.modulo/patch-generation/v0")
                writeText(output, authority.name)
                output.writeInt(plans.size)
                for (plan in plans) {
                    writeText(output, plan.packageId.value)
                    writeText(output, plan.buildId.value)
                    writeText(output, plan.fingerprint.value)
                }
            }
            Digest.of(buffer.toByteArray())
        } catch (failure: IOException) {
            throw UncheckedIOException(failure)
        }

        // writeInt puts the UTF-8 byte count as a 4-byte big-endian int, then the bytes follow;
        // "é" writes length 2, not 1.
        private fun writeText(output: DataOutputStream, value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            output.writeInt(bytes.size)
            output.write(bytes)
        }
    }
}
