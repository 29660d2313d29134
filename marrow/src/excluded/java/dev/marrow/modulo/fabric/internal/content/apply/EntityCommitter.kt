/*
 * Commits one entity-type delta entry to the client. Inside a mutable window on the entity-type
 * registry it gets a ClientEntity from the factory lane, or from the wire spec when buildActive
 * yields null, and registers its type. Afterwards it asserts the raw id and wire shape, installs
 * the optional attributes and the required renderer with an undo recorded before each, and passes
 * the factory result to state.adoptWiring.
 */
package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.client.ClientEntity
import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.ClientRegistrySurgeon
import dev.marrow.modulo.fabric.internal.content.ClientSpecConstruction
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException
import dev.marrow.modulo.fabric.internal.mixin.DefaultAttributesAccessor

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.AttributeSupplier
import net.minecraft.world.entity.ai.attributes.DefaultAttributes

/**
 * Entity types: the built `EntityType` is registered and raw-id-
 * asserted, its shape is checked against the wire, and its attributes
 * and renderer are installed from what the delta binds
 * (`ClientEntity.attributes` / `.renderer`).
 */
internal object EntityCommitter {

    fun commit(
        entry: RegistryDeltaEntry,
        factories: CollectedContentFactories,
        state: CommitState,
    ) {
        // The block returns the factory result and the built entity as a pair, so every check
        // below runs after the mutable window closes.
        val result = ClientRegistrySurgeon.withMutable(BuiltInRegistries.ENTITY_TYPE) {
            // Only the factory build runs with data-fixer validation disabled; the wire-spec
            // fallback below is not wrapped.
            val active = ClientSpecConstruction.disabledDataFixerValidation {
                buildActive(factories, ContentRegistryKind.ENTITY_TYPE, "entity type", entry, state)
            }
            // A factory result that is not a ClientEntity aborts the commit, and the message names
            // both classes.
            val built: ClientEntity = if (active != null) {
                (active.value as? ClientEntity) ?: throw RegistryRestoreException(
                    "The client factory for entity type ${entry.key} returned " +
                        "${active.value.javaClass.name}; this lane expects ${ClientEntity::class.java.name}",
                )
            } else {
                // With no factory result, the entity is built from the spec in the entry's Entity
                // payload.
                ClientSpecConstruction.entity((entry.payload as DeltaPayload.Entity).spec)
            }
            val type = built.type
            ClientRegistrySurgeon.registerAndBind(
                BuiltInRegistries.ENTITY_TYPE,
                ResourceKey.create(Registries.ENTITY_TYPE, entry.identifier()),
                type,
            )
            active to built
        }
        val (activeOrNull, constructed) = result
        val type = constructed.type
        // The raw id is read back from the registry after registration and checked against the
        // entry.
        assertRawId(BuiltInRegistries.ENTITY_TYPE.getId(type), entry)
        state.entityTypes[entry.key] = type

        // A build whose dimensions disagree with the wire's shape is rejected.
        if (!entry.tombstoneAlias) assertWireShape(entry, type)

        // Attributes are optional: a null supplier leaves DefaultAttributes untouched.
        val attributes = constructed.attributes
        if (attributes != null) installAttributes(type, attributes, state)

        // Unlike attributes, a renderer is required, and its absence aborts before Fabric's
        // renderer registry is touched.
        val renderer = constructed.renderer ?: throw RegistryRestoreException(
            "Entity ${entry.key} binds no renderer; bind ClientEntity.renderer — " +
                "the ready-made state-only default is StateOnlyEntityRenderer.provider(type) " +
                "in modulo-api's dev.marrow.moduloapi.render",
        )
        // Recorded before registration; both isAbsent and restore use the reflectively read Fabric
        // map keyed by the entity type.
        state.recordUndo(
            "Entity renderer for ${entryName(type)}",
            isAbsent = { type !in rendererProviders() },
            restore = { rendererProviders().remove(type) },
        )
        @Suppress("UNCHECKED_CAST")
        EntityRendererRegistry.register(type as EntityType<Entity>, renderer)
        state.adoptWiring(activeOrNull)
    }

    // Fabric's internal renderer map, read reflectively so the registration can be undone.
    private fun rendererProviders(): MutableMap<Any, Any> =
        ImplStatics.staticMap(
            ImplStatics.type("net.fabricmc.fabric.impl.client.rendering.EntityRendererRegistryImpl"),
            "map",
        )

    /**
     * The committed `EntityType` must have exactly the wire's
     * `width`/`height`/`clientTrackingRange`.
     */
    private fun assertWireShape(entry: RegistryDeltaEntry, type: EntityType<*>) {
        val wire = entry.payload as DeltaPayload.EntityShape
        val width = type.dimensions.width()
        val height = type.dimensions.height()
        val range = type.clientTrackingRange()
        // Comparison is exact: a built 0.6x1.8 with range 8 against a wire of 0.6x1.95 with range
        // 8 throws.
        if (width != wire.width || height != wire.height || range != wire.clientTrackingRange) {
            throw RegistryRestoreException(
                "Entity ${entry.key} shape mismatch: the factory built ${width}x$height " +
                    "range $range; the wire declares ${wire.width}x${wire.height} " +
                    "range ${wire.clientTrackingRange}",
            )
        }
    }

    /**
     * Installs an attribute supplier and confirms it with hasSupplier. When SUPPLIERS is not a
     * HashMap, a HashMap copy is written back through the mixin accessor first, so the put lands
     * in the live table.
     */
    fun installAttributes(type: EntityType<*>, supplier: AttributeSupplier, state: CommitState) {
        // The supplier table may be immutable; swap in a mutable copy when it is not a HashMap.
        @Suppress("UNCHECKED_CAST")
        val suppliers = DefaultAttributes.SUPPLIERS as? HashMap<EntityType<*>, AttributeSupplier>
            ?: HashMap<EntityType<*>, AttributeSupplier>(DefaultAttributes.SUPPLIERS)
                .also { DefaultAttributesAccessor.`modulo$setSuppliers`(it) }
        // Recorded before the put; restore removes the type only if SUPPLIERS is a HashMap at that
        // time.
        state.recordUndo(
            "Attribute supplier for ${entryName(type)}",
            isAbsent = { !DefaultAttributes.hasSupplier(type) },
            restore = { (DefaultAttributes.SUPPLIERS as? HashMap<*, *>)?.remove(type) },
        )
        suppliers[type] = supplier
        // Assert the supplier actually installed.
        if (!DefaultAttributes.hasSupplier(type)) {
            throw RegistryRestoreException("The attribute supplier for ${entryName(type)} did not install")
        }
    }

    /**
     * Gives the type's registry key as a string for undo labels and error messages.
     */
    fun entryName(type: EntityType<*>) =
        BuiltInRegistries.ENTITY_TYPE.getKey(type).toString()

}
