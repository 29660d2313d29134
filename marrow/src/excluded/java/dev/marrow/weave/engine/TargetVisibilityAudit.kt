/*
 * Finds the class descriptors that a lowered class file adds compared with the effective class
 * file, and checks whether each one is visible to a target loader. `references` parses a constant
 * pool into a map from descriptor to the sources it came from, and `audit` diffs the lowered map
 * against the baseline map one source at a time. `audit` then probes each new descriptor through
 * `PatchTargetResolver`. `requireVisible` runs the same audit and throws on the first descriptor
 * probed as `NOT_VISIBLE`.
 */
package dev.marrow.weave.engine

import java.lang.classfile.ClassFile
import java.lang.classfile.constantpool.ClassEntry
import java.lang.classfile.constantpool.InvokeDynamicEntry
import java.lang.constant.ClassDesc
import java.util.EnumSet
import java.util.TreeMap

/**
 * Audits class references taken from constant-pool class entries and from
 * `invokedynamic` descriptors. Only references that the lowered class adds
 * relative to the effective class are judged.
 */
internal object TargetVisibilityAudit {
    fun audit(
        effectiveClassBytes: ByteArray,
        loweredClassBytes: ByteArray,
        targetLoader: ClassLoader?,
    ): Result {
        val baseline = references(effectiveClassBytes)
        val lowered = references(loweredClassBytes)
        val introduced = sortedMapOf<String, MutableSet<Source>>()
        for ((descriptor, sources) in lowered) {
            val baselineSources = baseline[descriptor].orEmpty()
            // An entry is created up front and removed below if it stays empty. For example,
            // `Lfoo/Bar;` seen as `CONSTANT_POOL_CLASS` in both files but as
            // `INVOKEDYNAMIC_DESCRIPTOR` only in the lowered one ends up with just
            // `INVOKEDYNAMIC_DESCRIPTOR`.
            val destination = introduced.getOrPut(descriptor) { EnumSet.noneOf(Source::class.java) }
            for (source in sources) {
                if (source !in baselineSources) {
                    destination += source
                }
            }
            // Descriptors whose every source already existed in the baseline drop out, and
            // descriptors only in the baseline are never looked at.
            if (introduced[descriptor].isNullOrEmpty()) {
                introduced.remove(descriptor)
            }
        }

        // `introduced` is sorted, so references and violations come out in descriptor string
        // order, and each descriptor is probed once against the possibly null loader.
        val references = introduced.map { (descriptor, sources) ->
            val desc = ClassDesc.ofDescriptor(descriptor)
            val probe = PatchTargetResolver.probeVisibility(desc, targetLoader)
            Reference(descriptor, java.util.Set.copyOf(sources), probe.visibility)
        }
        return Result(java.util.List.copyOf(references))
    }

    fun requireVisible(
        effectiveClassBytes: ByteArray,
        loweredClassBytes: ByteArray,
        targetLoader: ClassLoader?,
    ): Result {
        val result = audit(effectiveClassBytes, loweredClassBytes, targetLoader)
        // Only the first violation in descriptor order is reported; with none, the audit result is
        // returned unchanged.
        val violation = result.violations.firstOrNull() ?: return result
        val source = violation.sources.joinToString(",") { it.name }
        throw targetVisibilityViolation(
            IllegalArgumentException(
                "${violation.descriptor} from $source is not visible to the explicit target loader",
            ),
        )
    }

    data class Result(val references: List<Reference>) {
        /**
         * Computed once at construction; only `NOT_VISIBLE` counts, so any other visibility value
         * passes.
         */
        val violations: List<Reference> = references.filter {
            it.visibility == PatchTargetResolver.Visibility.NOT_VISIBLE
        }
        val isVisible: Boolean get() = violations.isEmpty()
    }

    data class Reference(
        val descriptor: String,
        val sources: Set<Source>,
        val visibility: PatchTargetResolver.Visibility,
    )

    enum class Source { CONSTANT_POOL_CLASS, INVOKEDYNAMIC_DESCRIPTOR }

    /**
     * Keying by descriptor string merges a type seen in several entries into one set that holds
     * each source.
     */
    private fun references(classBytes: ByteArray): Map<String, Set<Source>> {
        val references = sortedMapOf<String, MutableSet<Source>>()
        for (entry in ClassFile.of().parse(classBytes).constantPool()) {
            when (entry) {
                is ClassEntry -> add(references, entry.asSymbol(), Source.CONSTANT_POOL_CLASS)
                is InvokeDynamicEntry -> {
                    // Only the call-site type descriptor is scanned, not the bootstrap method or
                    // its arguments, and primitive parameter or return types are added as well.
                    val siteType = entry.typeSymbol()
                    for (parameter in siteType.parameterList()) {
                        add(references, parameter, Source.INVOKEDYNAMIC_DESCRIPTOR)
                    }
                    // For a site type `(Ljava/lang/String;)Ljava/util/function/Supplier;` both
                    // `Ljava/lang/String;` and `Ljava/util/function/Supplier;` get
                    // `INVOKEDYNAMIC_DESCRIPTOR`.
                    add(references, siteType.returnType(), Source.INVOKEDYNAMIC_DESCRIPTOR)
                }
            }
        }
        return references.mapValues { java.util.Set.copyOf(it.value) }
    }

    private fun add(references: MutableMap<String, MutableSet<Source>>, type: ClassDesc, source: Source) {
        // The set is an `EnumSet`, so adding the same source twice leaves it unchanged.
        references.getOrPut(type.descriptorString()) { EnumSet.noneOf(Source::class.java) } += source
    }
}
