package dev.marrow.modulo.engine.game

import dev.marrow.modulo.engine.ContentRefusal

import java.lang.reflect.Modifier

import net.minecraft.world.entity.MobCategory
import net.minecraft.world.item.Rarity
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.material.MapColor

/**
 * Resolves the names of a small set of vanilla constants to their typed values. Keeping a [String] in
 * the spec keeps the spec pure data; an unknown name is refused with a [ContentRefusal] naming what was
 * being looked up and the name that failed.
 */
internal object VanillaNames {

    /**
     * Built once when the object initializes. Keys are the static field names, so lookups are
     * exact and case-sensitive.
     */
    private val SOUND_TYPES: Map<String, SoundType> = constantsOf(SoundType::class.java)
    private val MAP_COLORS: Map<String, MapColor> = constantsOf(MapColor::class.java)

    fun soundType(name: String): SoundType = SOUND_TYPES[name] ?: unknown("sound type", name)

    fun mapColor(name: String): MapColor = MAP_COLORS[name] ?: unknown("map color", name)

    fun rarity(name: String): Rarity = enumConstant(name, "rarity")

    fun mobCategory(name: String): MobCategory = enumConstant(name, "entity category")

    /**
     * A linear scan on Enum.name so an unknown name becomes a ContentRefusal; valueOf would throw
     * its own exception instead.
     */
    private inline fun <reified E : Enum<E>> enumConstant(name: String, what: String): E =
        enumValues<E>().firstOrNull { it.name == name } ?: unknown(what, name)

    private fun unknown(what: String, name: String): Nothing =
        throw ContentRefusal("content.vanilla-name-unknown", linkedMapOf("what" to what, "name" to name))

    /** The named public static fields of [owner] that hold the owner's own constant type. */
    private fun <T> constantsOf(owner: Class<T>): Map<String, T> {
        val constants = LinkedHashMap<String, T>()
        // owner.fields lists public fields only, inherited ones included.
        for (field in owner.fields) {
            if (!Modifier.isStatic(field.modifiers)) continue
            // Static fields of other types are skipped, so only fields whose type is the owner or
            // a subtype become entries.
            if (!owner.isAssignableFrom(field.type)) continue
            @Suppress("UNCHECKED_CAST")
            constants[field.name] = field.get(null) as T
        }
        return constants
    }
}
