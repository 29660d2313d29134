package dev.marrow.modulo.fabric.internal.content

import java.lang.reflect.Modifier

import net.minecraft.world.effect.MobEffectCategory
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.item.Rarity
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.material.MapColor

/**
 * Resolves vanilla client tokens by name back to their values on the client: sound types and map
 * colors from their holder classes' static constants, and rarities, mob categories and effect
 * categories from their enum entries. An unknown name fails with a [RegistryRestoreException].
 */
internal object ClientVanillaNames {
  /**
   * Both maps are filled once, by reflection, when this object is first used; after that a name
   * lookup is a plain map read.
   */
  private val SOUND_TYPES: Map<String, SoundType> = constantsOf(SoundType::class.java)
  private val MAP_COLORS: Map<String, MapColor> = constantsOf(MapColor::class.java)

  fun soundType(name: String): SoundType = SOUND_TYPES[name] ?: throw RegistryRestoreException("Unknown vanilla sound type $name")

  fun mapColor(name: String): MapColor = MAP_COLORS[name] ?: throw RegistryRestoreException("Unknown vanilla map color $name")

  fun rarity(name: String): Rarity = enumConstant(name, "rarity")

  fun mobCategory(name: String): MobCategory = enumConstant(name, "entity category")

  fun effectCategory(name: String): MobEffectCategory = enumConstant(name, "effect category")

  /**
   * A linear scan over the entries, so an unknown name raises RegistryRestoreException, not the
   * IllegalArgumentException of enumValueOf.
   */
  private inline fun <reified E : Enum<E>> enumConstant(name: String, what: String): E = enumValues<E>().firstOrNull { it.name == name }
    ?: throw RegistryRestoreException("Unknown vanilla $what $name")

  /**
   * Collects the typed `public static` constants a vanilla holder class declares. Vanilla's
   * [SoundType] and [MapColor] hold their singletons as fields rather than enum entries, so an
   * `isAssignableFrom` guard skips static fields of any other type.
   */
  private fun <T> constantsOf(owner: Class<T>): Map<String, T> = buildMap {
    for (field in owner.fields) {
      // Only static fields can be read with a null receiver.
      if (!Modifier.isStatic(field.modifiers)) continue
      // This type check is what keeps the unchecked cast below sound.
      if (!owner.isAssignableFrom(field.type)) continue
      @Suppress("UNCHECKED_CAST")
      put(field.name, field.get(null) as T)
    }
  }
}
