/*
 * Holds the in-progress results of one delta commit: per-kind maps from content key to the handle
 * registered so far, plus the undo records for wiring installed along the way. Committers write
 * each handle into its map after registering it. The same object serves as the ClientContentLookup
 * handed to content factories, so a factory can resolve only handles already stored here. Any
 * other key throws RegistryRestoreException. Undo records are kept in the order they were
 * recorded.
 */
package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.client.ClientContentLookup
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.fabric.internal.content.ClientFluidBridge
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException
import net.minecraft.core.component.DataComponentType
import net.minecraft.core.particles.ParticleType
import net.minecraft.sounds.SoundEvent
import net.minecraft.world.effect.MobEffect
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attribute
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.material.Fluid

/**
 * The undos list is used as given, not copied, so a caller that passes its own list sees every
 * record that recordUndo appends.
 */
internal class CommitState(
    private val undos: MutableList<CommitUndo> = mutableListOf(),
) : ClientContentLookup
{
    /** Keys of held fluid entries whose single handle serves both the still and flowing
     *  form. */
    var singleFormFluids: Set<ContentKey> = emptySet()

    // Linked maps keep insertion order, so iterating any of these follows the order entries were
    // committed.
    val blocks: LinkedHashMap<ContentKey, Block> = linkedMapOf()

    /** Still-fluid handles, resolvable by content factories through [fluid]. */
    val fluids: LinkedHashMap<ContentKey, Fluid> = linkedMapOf()

    /** Still→flowing bridge plans, keyed by fluid. */
    val bridges: LinkedHashMap<ContentKey, ClientFluidBridge> = linkedMapOf()

    val items: LinkedHashMap<ContentKey, Item> = linkedMapOf()
    val sounds: LinkedHashMap<ContentKey, SoundEvent> = linkedMapOf()
    val particles: LinkedHashMap<ContentKey, ParticleType<*>> = linkedMapOf()
    val statusEffects: LinkedHashMap<ContentKey, MobEffect> = linkedMapOf()
    val menus: LinkedHashMap<ContentKey, MenuType<*>> = linkedMapOf()
    val dataComponents: LinkedHashMap<ContentKey, DataComponentType<*>> = linkedMapOf()
    val attributes: LinkedHashMap<ContentKey, Attribute> = linkedMapOf()
    val blockEntityTypes: LinkedHashMap<ContentKey, BlockEntityType<*>> = linkedMapOf()
    val entityTypes: LinkedHashMap<ContentKey, EntityType<*>> = linkedMapOf()

    /** Records an undo: [undo] reverses one wiring item (or alias binding), [undone] proves
     *  it ran. */
    fun recordUndo(describe: String, undone: () -> Boolean, undo: () -> Unit)
    {
        // CommitUndo takes the undo action before the proof, the reverse of this method's
        // parameter order.
        undos.add(CommitUndo(describe, undo, undone))
    }

    // A key missing here throws rather than returning null, so a factory that refers to content
    // outside this delta, or not yet committed, stops the commit.
    override fun block(key: ContentKey): Block =
        this.blocks[key]
            ?: throw RegistryRestoreException("A content factory requested block $key outside this delta")

    // Serves only still-fluid handles; flowing forms are not in this map.
    override fun fluid(key: ContentKey): Fluid =
        this.fluids[key]
            ?: throw RegistryRestoreException("A content factory requested fluid $key outside this delta")

    override fun item(key: ContentKey): Item =
        this.items[key]
            ?: throw RegistryRestoreException("A content lookup requested item $key outside this delta")

    override fun sound(key: ContentKey): SoundEvent =
        this.sounds[key]
            ?: throw RegistryRestoreException("A content lookup requested sound $key outside this delta")

    override fun particle(key: ContentKey): ParticleType<*> =
        this.particles[key]
            ?: throw RegistryRestoreException("A content lookup requested particle $key outside this delta")

    override fun statusEffect(key: ContentKey): MobEffect =
        this.statusEffects[key]
            ?: throw RegistryRestoreException("A content lookup requested status effect $key outside this delta")

    override fun menu(key: ContentKey): MenuType<*> =
        this.menus[key]
            ?: throw RegistryRestoreException("A content lookup requested menu $key outside this delta")

    override fun dataComponent(key: ContentKey): DataComponentType<*> =
        this.dataComponents[key]
            ?: throw RegistryRestoreException("A content lookup requested data component $key outside this delta")

    override fun attribute(key: ContentKey): Attribute =
        this.attributes[key]
            ?: throw RegistryRestoreException("A content lookup requested attribute $key outside this delta")

    override fun blockEntityType(key: ContentKey): BlockEntityType<*> =
        this.blockEntityTypes[key]
            ?: throw RegistryRestoreException("A content lookup requested block entity type $key outside this delta")

    // Same rule as the other lookups: only keys already put in entityTypes resolve.
    override fun entityType(key: ContentKey): EntityType<*> =
        this.entityTypes[key]
            ?: throw RegistryRestoreException("A content lookup requested entity type $key outside this delta")
}
