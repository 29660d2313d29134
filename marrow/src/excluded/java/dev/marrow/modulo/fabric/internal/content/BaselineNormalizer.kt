/*
 * Derives, from a registry delta, the per-registry targets whose client raw ids normalization
 * would re-slot, and reports delta keys that client mods already registered above a watermark.
 * targets walks every section, skips block and fluid state registries, groups native entries by
 * the registry they actually name, and pairs each registry with its watermark and the set of delta
 * keys. keyCollisions then checks one target's key set against the client-local tail that
 * ClientRegistrySurgeon reports above that watermark.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDelta

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier

object BaselineNormalizer {

    /**
     * Registry keys of block and fluid; native entries aimed at either are dropped in targets,
     * just like whole block and fluid sections.
     */
    val stateRegistryIds: Set<String> = setOf(
        ContentRegistryKind.BLOCK.registryKey,
        ContentRegistryKind.FLUID.registryKey,
    )

    fun targets(delta: RegistryDelta): List<NormalizationTarget> =
        delta.sections.flatMap { section ->
            when (section.kind) {
                ContentRegistryKind.BLOCK, ContentRegistryKind.FLUID -> emptyList()
                // Native entries carry their real registry in the payload, so one native section
                // can yield several targets. A registry id not found in the registry of registries
                // yields no target, while a missing watermark makes getValue throw.
                ContentRegistryKind.NATIVE -> section.entries
                    .groupBy { (it.payload as DeltaPayload.Native).targetRegistry.toString() }
                    .mapNotNull { (target, entries) ->
                        if (target in stateRegistryIds) return@mapNotNull null
                        val registry = BuiltInRegistries.REGISTRY.getValue(Identifier.parse(target))
                            ?: return@mapNotNull null
                        NormalizationTarget(
                            target, registry,
                            delta.registryWatermarks.getValue(target).toInt(),
                            entries.mapTo(HashSet()) { it.key.value },
                        )
                    }
                else -> listOf(
                    NormalizationTarget(
                        section.kind.registryKey, checkNotNull(ClientRegistrySurgeon.registryOf(section.kind)),
                        delta.registryWatermarks.getValue(section.kind.registryKey).toInt(),
                        section.entries.mapTo(HashSet()) { it.key.value },
                    ),
                )
            }
        }

    /**
     * Keys registered by other client mods that the normalizer would reassign
     * numeric ids to: client-local entries above the watermark whose key is
     * also in the delta. Returns one message per colliding key.
     */
    fun keyCollisions(target: NormalizationTarget): List<String> {
        return ClientRegistrySurgeon.clientLocalTail(target.registry, target.watermark)
            .map { holder -> holder.key().identifier().toString() }
            .filter { it in target.deltaKeys }
            .map { key ->
                "Registry ${target.registryId} client-local entry $key collides with delta " +
                    "entry $key: a client mod already registered this key, and normalization " +
                    "re-slots raw ids, never adopts content"
            }
    }
}
