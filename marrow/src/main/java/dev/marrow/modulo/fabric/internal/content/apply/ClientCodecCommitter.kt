package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.client.ClientMapperLane
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException

import java.lang.reflect.Field
import java.lang.reflect.Modifier

import net.minecraft.resources.Identifier
import net.minecraft.util.ExtraCodecs

/**
 * Client-side codec commits: each commit adds an entry to a client-jar `LateBoundIdMapper`
 * under the entry's id, and each purge removes it again.
 *
 * Every handle is resolved reflectively against the build actually present: a missing holder,
 * a missing field, a field that is not a `LateBoundIdMapper`, or a surviving entry fails loud
 * with the lane named.
 */
internal object ClientCodecCommitter {

  /** The minted id and the mapper it was committed to — the purge's only map locator. */
  internal class Committed(val mapper: ExtraCodecs.LateBoundIdMapper<*, *>, val id: Identifier)

  /** Commits [value] under the entry's id. Fails loud if the lane does not accept the value
   * on this build, if the holder is outside the allowed packages, or if a registration with
   * the same id already exists. */
  fun commit(lane: ClientMapperLane, key: ContentKey, value: Any): Committed {
    val id: Identifier = Identifier.fromNamespaceAndPath(key.namespace, key.path)
    val valueType: Class<*> = load(lane.valueType, "value type")
    /**
     * The value is checked before any mapper is resolved, so a wrong value fails without touching
     * the holder or its map.
     */
    check(valueType.isInstance(value)) {
      "Client mapper entry $key supplies a ${value.javaClass.name}, which is not a " +
        "${lane.valueType} for lane ${lane.holderClass}#${lane.fieldName}"
    }
    @Suppress("UNCHECKED_CAST")
    val mapper: ExtraCodecs.LateBoundIdMapper<Identifier, Any> =
      mapperOf(lane) as ExtraCodecs.LateBoundIdMapper<Identifier, Any>
    // Check the backing map directly so a collision fails with the lane named.
    val backing: MutableMap<Any, Any> = backingMap(mapper)
    val collides: Boolean = backing.containsKey(id)
    /**
     * The collision is checked before put, so an existing registration is never overwritten and
     * the error names the lane.
     */
    check(!collides) {
      "Client mapper entry $key collides with an existing registration in " +
        "${lane.holderClass}#${lane.fieldName}"
    }
    mapper.put(id, value)
    return Committed(mapper, id)
  }

  /** Removes every committed id from its mapper. */
  fun purge(committed: Collection<Committed>) {
    // Map.remove on an absent id does nothing, so an empty collection or a repeated purge is
    // harmless.
    for (entry: Committed in committed) backingMap(entry.mapper).remove(entry.id)
  }

  /** Fails loud if any committed id is still present in its mapper. */
  fun assertPurged(committed: Collection<Committed>) {
    for (entry: Committed in committed) {
      val stillPresent: Boolean = backingMap(entry.mapper).containsKey(entry.id)
      if (stillPresent) {
        throw RegistryRestoreException("Client mapper entry ${entry.id} survived the restore")
      }
    }
  }

  /** Resolves the static mapper handle, failing loud with the lane named on every leg.
   * The holder must sit under one of the allowed game/loader package prefixes. */
  private fun mapperOf(lane: ClientMapperLane): ExtraCodecs.LateBoundIdMapper<*, *> {
    // The prefix check runs before the class is loaded, so a holder outside the allowed packages
    // is never loaded.
    check(ClientMapperLane.ALLOWED_HOLDER_PREFIXES.any { lane.holderClass.startsWith(it) }) {
      "Client mapper holder ${lane.holderClass} is outside the game and loader packages"
    }
    val holder: Class<*> = load(lane.holderClass, "holder class")
    val field: Field = try {
      // getDeclaredField searches only the holder itself. A field inherited from a superclass
      // counts as absent.
      holder.getDeclaredField(lane.fieldName)
    } catch (absent: NoSuchFieldException) {
      throw IllegalStateException(
        "Client mapper lane ${lane.holderClass}#${lane.fieldName} does not exist on this build",
        absent,
      )
    }
    // A static field is required because get(null) below reads it without an instance.
    check(Modifier.isStatic(field.modifiers)) {
      "Client mapper lane ${lane.holderClass}#${lane.fieldName} is not static"
    }
    check(ExtraCodecs.LateBoundIdMapper::class.java.isAssignableFrom(field.type)) {
      "Client mapper lane ${lane.holderClass}#${lane.fieldName} is a ${field.type.name}, " +
        "not a LateBoundIdMapper"
    }
    field.isAccessible = true
    // Reading a static field initializes its declaring class, even though load skipped
    // initialization.
    return field.get(null) as ExtraCodecs.LateBoundIdMapper<*, *>
  }

  /** Loads [binaryName] without initializing it, failing loud with [what] named. */
  private fun load(binaryName: String, what: String): Class<*> =
    try {
      // With initialize set to false, static initializers do not run just to resolve or type-check
      // a class.
      Class.forName(binaryName, false, ClientCodecCommitter::class.java.classLoader)
    } catch (absent: ClassNotFoundException) {
      throw IllegalStateException("Client mapper $what $binaryName is absent on this build", absent)
    }

  /** The mapper's single backing map, resolved by its declared shape rather than a
   * hardcoded field name: the build must carry exactly one `Map` field. */
  private fun backingMap(mapper: ExtraCodecs.LateBoundIdMapper<*, *>): MutableMap<Any, Any> {
    // Only fields declared on LateBoundIdMapper itself are searched; superclass fields are not.
    val fields: List<Field> = ExtraCodecs.LateBoundIdMapper::class.java.declaredFields
      .filter { Map::class.java.isAssignableFrom(it.type) }
    // Zero or several Map fields would make the choice ambiguous, so either case fails instead of
    // guessing.
    check(fields.size == 1) {
      "LateBoundIdMapper no longer carries exactly one backing map (found ${fields.size})"
    }
    val field: Field = fields.single()
    field.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return field.get(mapper) as MutableMap<Any, Any>
  }
}
