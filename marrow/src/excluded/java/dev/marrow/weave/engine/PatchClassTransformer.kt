/*
 * Applies patch generations to registered target classes when the JVM retransforms them, and
 * checks that every class a batch asked for was presented to it. install swaps in an immutable
 * Snapshot of generations and targets. retransformAndVerify opens a single Batch, asks
 * Instrumentation to retransform, then finish turns what transform recorded into a BatchResult or
 * an exception. transform reads the active batch and the current snapshot, lowers the class bytes
 * through the lowerer, and records either a TransformRecord or a failure. Failures outside any
 * batch are stored as the last asynchronous message, counted and passed to the callback.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.Digest
import dev.marrow.weave.PatchGenerationPlan
import java.lang.instrument.ClassFileTransformer
import java.lang.instrument.Instrumentation
import java.security.ProtectionDomain
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class PatchClassTransformer(
    private val lowerer: PatchLowerer,
    private val onAsynchronousFailure: (String) -> Unit = {}
) : ClassFileTransformer {
    // Holds at most one batch at a time; retransformAndVerify sets it from null and clears it back
    // to null.
    private val activeBatch = AtomicReference<Batch?>(null)
    private val lastAsynchronousFailure = AtomicReference("")
    private val asynchronousFailures = AtomicLong()

    @Volatile
    var snapshot = Snapshot.empty()
        private set

    // Building the new Snapshot can throw on a duplicate target before anything is replaced. The
    // replaced snapshot is returned to the caller, and a transform already running keeps the
    // snapshot it read.
    fun install(generations: Collection<PatchGenerationPlan>, targets: Collection<Class<*>>): Snapshot {
        val next = Snapshot(generations, targets)
        val previous = snapshot
        snapshot = next
        return previous
    }

    fun retransformAndVerify(instrumentation: Instrumentation, requestedTargets: Collection<Class<*>>): BatchResult {
        val batch = Batch(requestedTargets)
        // An empty request returns at once, without claiming activeBatch or calling
        // Instrumentation.
        if (batch.isEmpty) return BatchResult.empty()
        // A second concurrent call fails here with IllegalStateException instead of mixing its
        // records into the running batch.
        check(activeBatch.compareAndSet(null, batch)) { "A modulo retransform batch is already active" }
        try {
            // Sorting by name fixes the order in which classes are requested; transform finds the
            // batch through activeBatch while this call runs.
            instrumentation.retransformClasses(*batch.expected.sortedBy(Class<*>::getName).toTypedArray())
            return batch.finish()
        } finally {
            // The batch is cleared even when retransformClasses or finish throws, so the next call
            // can claim activeBatch.
            check(activeBatch.compareAndSet(batch, null)) { "modulo retransform batch state was corrupted" }
        }
    }

    override fun transform(
        module: Module?,
        loader: ClassLoader?,
        className: String?,
        classBeingRedefined: Class<*>?,
        protectionDomain: ProtectionDomain?,
        classfileBuffer: ByteArray?
    ): ByteArray? {
        // On a class's first load classBeingRedefined is null, so only redefinitions and
        // retransformations are handled; the rest return null, leaving the bytes unchanged.
        val target = classBeingRedefined ?: return null
        val inputBytes = classfileBuffer ?: return null
        val batch = activeBatch.get()
        val current = snapshot
        val requested = batch?.expects(target) == true
        val active = target in current.targets
        if (!requested && !active) return null
        // Instrumentation passes the internal name, so "a.b.C" must arrive as "a/b/C". A mismatch
        // is recorded as a failure and the bytes are left unchanged.
        if (className != null && target.name.replace('.', '/') != className) {
            recordFailure(
                batch,
                target,
                PatchRuntimeException(
                    PatchRuntimeException.Code.TRANSFORM_FAILED,
                    "Instrumentation supplied owner $className for ${target.name}"
                )
            )
            return null
        }

        if (!active) {
            // A requested class outside the active targets is recorded unchanged
            // so the batch still observes every class it asked to retransform.
            if (batch != null) {
                // Both fingerprints digest the same unchanged input, and the operation count is 0.
                val inputFingerprint = Digest.of(inputBytes)
                batch.record(target, TransformRecord(target.name, inputFingerprint, inputFingerprint, 0, inputBytes, emptyList(), null))
            }
            return null
        }
        return try {
            val result = LoweringHierarchy.resolving(target.classLoader) {
                lowerer.lowerComposite(inputBytes, current.generations)
            }
            // Only lowered output is audited for target visibility.
            if (result.operationCount > 0) {
                TargetVisibilityAudit.requireVisible(inputBytes, result.classBytes, target.classLoader)
            }
            // The record keeps the presented input bytes as its effective class bytes. With no
            // batch, nothing is recorded.
            batch?.record(target, TransformRecord(
                target.name,
                result.effectiveFingerprint,
                result.transformedFingerprint,
                result.operationCount,
                inputBytes,
                result.physicalSites,
                result.inspection
            ))
            // With no operations the class keeps the bytes it was presented with.
            if (result.operationCount == 0) null else result.classBytes
        } catch (failure: RuntimeException) {
            recordFailure(batch, target, failure)
            null
        } catch (failure: LinkageError) {
            recordFailure(batch, target, failure)
            null
        }
    }

    // A failure for a class the batch expects fails that batch; any other failure takes the
    // asynchronous path below.
    private fun recordFailure(batch: Batch?, target: Class<*>, failure: Throwable) {
        if (batch?.expects(target) == true) batch.fail(target, failure)
        else {
            // The message is cut to its first 1,024 characters.
            val message = "${target.name} reverted to unpatched bytes: ${failure.javaClass.name}: ${failure.message ?: "no message"}"
                .let { if (it.length <= MAX_ERROR_MESSAGE_LENGTH) it else it.substring(0, MAX_ERROR_MESSAGE_LENGTH) }
            lastAsynchronousFailure.set(message)
            asynchronousFailures.incrementAndGet()
            onAsynchronousFailure(message)
        }
    }

    fun lastAsynchronousFailure(): String = lastAsynchronousFailure.get()
    fun asynchronousFailureCount(): Long = asynchronousFailures.get()

    // Targets are compared by identity, so two Class objects with one name from different loaders
    // count as separate targets. Passing the same Class twice is rejected.
    internal class Snapshot(generations: Collection<PatchGenerationPlan>, targets: Collection<Class<*>>) {
        // Generations are kept ordered by authority.
        val generations: List<PatchGenerationPlan> = List.copyOf(generations.sortedBy { it.authority })
        val targets: Set<Class<*>> = Collections.unmodifiableSet(
            Collections.newSetFromMap(IdentityHashMap<Class<*>, Boolean>()).apply {
                targets.forEach { require(add(it)) { "Duplicate target class identity" } }
            }
        )

        companion object { fun empty() = Snapshot(emptyList(), emptyList()) }
    }

    private class Batch(expected: Collection<Class<*>>) {
        /**
         * Repeated classes in the request collapse into one entry, and the set compares classes by
         * identity.
         */
        val expected: Set<Class<*>> = Collections.unmodifiableSet(
            Collections.newSetFromMap<Class<*>>(IdentityHashMap()).apply { addAll(expected) }
        )
        private val records = ConcurrentHashMap<Class<*>, TransformRecord>()
        private val failures = ConcurrentHashMap<Class<*>, Throwable>()
        val isEmpty get() = expected.isEmpty()
        fun expects(target: Class<*>) = target in expected

        fun record(target: Class<*>, record: TransformRecord) {
            if (target !in expected) return
            // The first record is kept. A second observation of the same class turns into a
            // failure for it.
            if (records.putIfAbsent(target, record) != null)
                fail(target, IllegalStateException("Transformer observed ${target.name} more than once"))
        }

        /**
         * Only the first failure per class is kept.
         */
        fun fail(target: Class<*>, failure: Throwable) { failures.putIfAbsent(target, failure) }

        fun finish(): BatchResult {
            // Failures outrank missing classes. When both b.B and a.A failed, the exception names
            // a.A, the first by name.
            failures.entries.sortedBy { it.key.name }.firstOrNull()?.let { (target, failure) ->
                throw PatchRuntimeException(
                    PatchRuntimeException.Code.TRANSFORM_FAILED,
                    "Patch transform failed for ${target.name}: ${failure.message}", failure
                )
            }
            // Any expected class that has no record is listed, sorted by name.
            val missing = expected.filter { !records.containsKey(it) }.map(Class<*>::getName).sorted()
            if (missing.isNotEmpty()) {
                throw PatchRuntimeException(
                    PatchRuntimeException.Code.TRANSFORM_NOT_OBSERVED,
                    "Instrumentation did not present requested classes to modulo: $missing"
                )
            }
            // Records come back ordered by owner binary name, not in the order the JVM presented
            // them.
            return BatchResult(records.values.sortedBy(TransformRecord::ownerBinaryName))
        }
    }

    internal class BatchResult(records: List<TransformRecord>) {
        val records: List<TransformRecord> = List.copyOf(records)

        companion object { fun empty() = BatchResult(emptyList()) }
    }

    internal class TransformRecord(
        val ownerBinaryName: String,
        val effectiveFingerprint: Digest,
        val transformedFingerprint: Digest,
        val operationCount: Int,
        effectiveClassBytes: ByteArray,
        physicalSites: List<ResolvedPhysicalSitePlan>,
        val inspection: PatchInspectionSnapshot.ClassInspection?
    ) {
        val physicalSites: List<ResolvedPhysicalSitePlan> = List.copyOf(physicalSites)

        init {
            // Runs after physicalSites is copied, so a negative count is rejected before the class
            // bytes are cloned.
            require(operationCount >= 0) { "operationCount cannot be negative" }
        }

        /**
         * The constructor's array is copied, and each getter call returns a fresh copy, so
         * changing a returned array never alters the stored bytes.
         */
        private val boundEffectiveClassBytes: ByteArray = effectiveClassBytes.clone()

        val effectiveClassBytes: ByteArray
            get() = boundEffectiveClassBytes.clone()
    }

    private companion object {
        private const val MAX_ERROR_MESSAGE_LENGTH = 1_024
    }
}
