/*
 * Holds collected content in one object; every argument defaults to a fresh, empty container.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.engine.ContentDeclarations

/**
 * The LinkedHashMap keeps client mappers in first-insertion order, and re-putting a key keeps its
 * position.
 */
internal class CollectedContentFactories(
  val declarations: ContentDeclarations.Builder = ContentDeclarations.Builder(),
  val clientMappers: LinkedHashMap<ContentKey, ClientMapperEntry> = LinkedHashMap(),
  val creativeTabs: MutableList<CreativeTabEntry> = ArrayList(),
)
