/*
 * Wraps a namespace:path string checked against a lowercase pattern, and orders keys by plain
 * string comparison.
 */
package dev.marrow.modulo.common.content

import kotlin.jvm.JvmStatic

/**
 * Neither part may contain a colon, so the single colon always separates namespace from path.
 */
private val CONTENT_KEY_PATTERN = Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")

/** Identity for game content such as `mymod:iron_door`. */
data class ContentKey(val value: String) : Comparable<ContentKey> {
  init {
    require(CONTENT_KEY_PATTERN.matches(value)) { "Invalid content key: $value" }
  }

  val namespace: String
    get() = value.substringBefore(':')

  val path: String
    get() = value.substringAfter(':')

  override fun compareTo(other: ContentKey): Int = value.compareTo(other.value)

  override fun toString(): String = value

  companion object {
    @JvmStatic
    fun of(namespace: String, path: String): ContentKey = ContentKey("$namespace:$path")
  }
}
