package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.client.ClientLedgeredFactory
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.common.content.NativeRegistryFactory

import java.util.LinkedHashMap

/**
 * One slice's raw contribution to the client content registry: its ledgered factories, its client
 * mapper entries keyed by content id, and its native registry factories keyed by content id.
 * Slices are merged with a clash check: a key claimed by two slices is rejected.
 */
internal class CollectedContentFactories {
  /**
   * Insertion order is kept: slices in merge order, and each slice's own order within it.
   */
  val ledgered = LinkedHashMap<LedgeredKey, ClientLedgeredFactory>()
  val clientMappers = LinkedHashMap<ContentKey, ClientMapperEntry>()
  val natives = LinkedHashMap<ContentKey, NativeRegistryFactory>()

  /** Folds [other] in, rejecting any key a prior slice already claimed. */
  fun mergeFrom(other: CollectedContentFactories) {
    fun <K, F> merge(kindLabel: String, into: LinkedHashMap<K, F>, from: Map<K, F>) {
      for ((key, factory) in from) {
        // The put runs before the clash check, so a rejected key has already replaced its prior
        // factory. Keys merged earlier in the same call stay in.
        val prior = into.put(key, factory)
        require(prior == null) {
          "$kindLabel factory $key registered by more than one slice"
        }
      }
    }

    merge("Ledgered", ledgered, other.ledgered)
    merge("Client-mapper", clientMappers, other.clientMappers)
    merge("Native client", natives, other.natives)
  }

  companion object {
    fun empty(): CollectedContentFactories = CollectedContentFactories()
  }
}
