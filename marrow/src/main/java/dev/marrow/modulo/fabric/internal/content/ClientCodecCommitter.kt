package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.client.ClientMapperLane
import dev.marrow.modulo.common.content.ContentKey
import java.lang.reflect.Modifier
import net.minecraft.resources.Identifier
import net.minecraft.util.ExtraCodecs

/**
 * Commits client mapper entries into Minecraft's own codec-ID mappers
 * ([ExtraCodecs.LateBoundIdMapper]). A modded id has no public way into these mappers, so the
 * field is reached reflectively by its name on the holder class, guarded by the
 * allowed-holder-prefix check.
 */
internal object ClientCodecCommitter {

  /** Puts [value] under [key] in the lane's mapper; fails on a wrong value type or an existing id. */
  fun commit(lane: ClientMapperLane, key: ContentKey, value: Any): Committed {
    val id = Identifier.fromNamespaceAndPath(key.namespace, key.path)
    val valueType = load(lane.valueType, "value type")
    // The value type is checked before the mapper is touched, so a wrong value fails with nothing
    // changed.
    check(valueType.isInstance(value)) {
      "Client mapper entry $key supplies a ${value.javaClass.name}, which is not a ${lane.valueType} for lane ${lane.holderClass}#${lane.fieldName}"
    }
    val mapper = mapperOf(lane)
    val backing = backingMap(mapper)
    // An id already present, whether vanilla or from an earlier commit, fails here before put is
    // reached.
    check(backing.containsKey(id) == false) {
      "Client mapper entry $key collides with an existing registration in ${lane.holderClass}#${lane.fieldName}"
    }
    @Suppress("UNCHECKED_CAST")
    (mapper as ExtraCodecs.LateBoundIdMapper<Identifier, Any>).put(id, value)
    return Committed(mapper, id)
  }

  /** Removes [committed] entries from their backing maps; absent keys are ignored. */
  fun purge(committed: Collection<Committed>) {
    // Removal goes straight to the backing map; removing an id that is no longer there does
    // nothing.
    for (entry in committed) backingMap(entry.mapper).remove(entry.id)
  }

  /** Fail-loud proof every entry is gone from its backing map. */
  fun assertPurged(committed: Collection<Committed>) {
    for (entry in committed) {
      if (backingMap(entry.mapper).containsKey(entry.id)) {
        // Throws at the first surviving entry; later entries are not checked.
        throw RegistryRestoreException("Client mapper entry ${entry.id} survived the restore")
      }
    }
  }

  /** The id a committed entry occupies, and the mapper to purge it from. */
  internal class Committed(val mapper: ExtraCodecs.LateBoundIdMapper<*, *>, val id: Identifier)

  private fun mapperOf(lane: ClientMapperLane): ExtraCodecs.LateBoundIdMapper<*, *> {
    /**
     * The prefix check runs before loading, so a lane naming a class outside the allowed prefixes
     * is rejected without being loaded.
     */
    check(ClientMapperLane.ALLOWED_HOLDER_PREFIXES.any { lane.holderClass.startsWith(it) }) {
      "Client mapper holder ${lane.holderClass} is outside the game and loader packages"
    }
    val holder = load(lane.holderClass, "holder class")
    val field =
      try {
        holder.getDeclaredField(lane.fieldName)
      } catch (absent: NoSuchFieldException) {
        throw IllegalStateException("Client mapper lane ${lane.holderClass}#${lane.fieldName} does not exist on this build", absent)
      }
    /**
     * The field is read with a null receiver below, so only a static field can work.
     */
    check(Modifier.isStatic(field.modifiers)) { "Client mapper lane ${lane.holderClass}#${lane.fieldName} is not static" }
    check(ExtraCodecs.LateBoundIdMapper::class.java.isAssignableFrom(field.type)) {
      "Client mapper lane ${lane.holderClass}#${lane.fieldName} is a ${field.type.name}, not a LateBoundIdMapper"
    }
    /**
     * Needed because the mapper field is generally not public.
     */
    field.isAccessible = true
    return field[null] as ExtraCodecs.LateBoundIdMapper<*, *>
  }

  private fun load(binaryName: String, what: String): Class<*> = try {
    // Loaded without initializing; reading the static field later runs the holder's initializers.
    Class.forName(binaryName, false, ClientCodecCommitter::class.java.classLoader)
  } catch (absent: ClassNotFoundException) {
    throw IllegalStateException("Client mapper $what $binaryName is absent on this build", absent)
  }

  private fun backingMap(mapper: ExtraCodecs.LateBoundIdMapper<*, *>): MutableMap<Any, Any> {
    // Match by shape (the only Map-typed field) rather than by field name, and fail loud
    // if there is not exactly one such field.
    val fields = ExtraCodecs.LateBoundIdMapper::class.java.declaredFields.filter { Map::class.java.isAssignableFrom(it.type) }
    // More or fewer Map-typed fields means the shape changed, so no guess is made about which map
    // to use.
    check(fields.size == 1) { "LateBoundIdMapper no longer carries exactly one backing map (found ${fields.size})" }
    val field = fields.single()
    field.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return field[mapper] as MutableMap<Any, Any>
  }
}
