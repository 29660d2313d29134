package dev.marrow.modulo.fabric.internal.content

import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.CreativeModeTabs
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * Fabric client half of creative-tab placement. Modulo owns the entry table, keyed by the
 * tab's registry key, and a single [CreativeModeTabEvents.MODIFY_OUTPUT_ALL] listener appends
 * the placed items that are still registered.
 */
internal object ClientCreativeTabs {

  /** Items placed per tab, by the tab's registry key. */
  private val entries = ConcurrentHashMap<ResourceKey<CreativeModeTab>, CopyOnWriteArrayList<Item>>()
  /**
   * The listener is registered at most once and never unregistered; removing a placement only
   * empties the table the listener reads.
   */
  private val hooked = AtomicBoolean()
  private val cachedParameters: Field = ImplStatics.field(CreativeModeTabs::class.java, "CACHED_PARAMETERS")

  /** A successful [place]; [remove] takes its entries back out. */
  internal class Placed(private val placements: List<CreativeTabEntry>) {
    /** Removes these placements and invalidates the tab caches; other placements stay. */
    fun remove() {
      if (placements.isEmpty()) return
      // CopyOnWriteArrayList.remove drops only the first equal item, so an item placed twice in
      // one tab needs two removals.
      for (placement in placements) entries[placement.tab]?.remove(placement.item)
      invalidate()
    }
  }

  fun place(placements: List<CreativeTabEntry>): Placed {
    // An empty list neither hooks the listener nor clears the cache.
    if (placements.isEmpty()) return Placed(emptyList())

    hook()
    for (placement in placements) {
      entries.computeIfAbsent(placement.tab) { CopyOnWriteArrayList() }.add(placement.item)
    }
    invalidate()
    return Placed(placements)
  }

  private fun hook() {
    // compareAndSet lets exactly one caller register the listener, even when calls race.
    if (hooked.compareAndSet(false, true) == false) return
    // Looks each tab up by its registry key and appends its registered placed items.
    CreativeModeTabEvents.MODIFY_OUTPUT_ALL.register(
      CreativeModeTabEvents.ModifyOutputAll { group, output ->
        (BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(group).orElse(null) ?: return@ModifyOutputAll)
          .let(entries::get)
          ?.forEach { item ->
            if (BuiltInRegistries.ITEM.getResourceKey(item).isPresent) output.accept(ItemStack(item))
          }
      },
    )
  }

  // Clears the cached display parameters so the tabs rebuild their contents.
  private fun invalidate() {
    // Nulls the static field; the tabs rebuild the next time their parameters are checked.
    cachedParameters.set(null, null)
  }
}
