package dev.marrow.modulo.fabric.internal.content

import java.lang.reflect.Field
import java.util.HashMap

/**
 * Cached reflective lookups of classes and fields by name. Classes are keyed by class name, fields
 * by "ClassName#field"; both caches are synchronized.
 */
object ImplStatics {
  private val classes = HashMap<String, Class<*>>()

  private val fields = HashMap<String, Field>()

  /**
   * Both maps are plain HashMaps, so every access is synchronized. A lookup that throws caches
   * nothing and is tried again on the next call.
   */
  @Synchronized
  fun type(name: String): Class<*> = classes.getOrPut(name) { Class.forName(name) }

  /**
   * The key includes the owner's class name, so equal field names on different classes are cached
   * apart.
   */
  @Synchronized
  fun field(owner: Class<*>, name: String): Field =
    fields.getOrPut("${owner.name}#$name") { owner.getDeclaredField(name).apply { isAccessible = true } }

  /** Reads a static field that holds a mutable map. */
  @Suppress("UNCHECKED_CAST")
  fun <K : Any, V : Any> staticMap(owner: Class<*>, name: String): MutableMap<K, V> =
    field(owner, name).get(null) as MutableMap<K, V>
}
