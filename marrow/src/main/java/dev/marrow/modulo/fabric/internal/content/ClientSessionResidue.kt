package dev.marrow.modulo.fabric.internal.content

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.reflect.Field

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Hud
import net.minecraft.client.gui.render.GuiRenderer
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.ItemInHandRenderer
import net.minecraft.client.renderer.entity.EntityRenderDispatcher
import net.minecraft.client.renderer.extract.LevelExtractor
import net.minecraft.client.renderer.state.level.LevelRenderState
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.util.ClassTreeIdRegistry
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.CreativeModeTabs
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.ItemStackLinkedSet

/**
 * Drops client state derived from game data: held and aimed items, the level render data,
 * the GUI item atlas, creative-tab contents, and the entity-data id-cache entries for classes
 * of a given loader.
 */
internal object ClientSessionResidue {
  fun drop(minecraft: Minecraft) {
    dropHeldAndAimed(minecraft)
    // Level render data is only reset while no level is loaded.
    if (minecraft.level == null) dropLevelRenderData(minecraft)
    dropGuiItemAtlas(minecraft)
    dropCreativeTabContents()
  }

  private val mainHandItem = ImplStatics.field(ItemInHandRenderer::class.java, "mainHandItem")
  private val offHandItem = ImplStatics.field(ItemInHandRenderer::class.java, "offHandItem")
  private val lastToolHighlight = ImplStatics.field(Hud::class.java, "lastToolHighlight")
  private val levelRenderState = ImplStatics.field(LevelExtractor::class.java, "levelRenderState")
  private val guiRenderer = ImplStatics.field(GameRenderer::class.java, "guiRenderer")
  /**
   * Every handle and field here resolves when the object is first used, so a renamed member breaks
   * the whole object, not just one step.
   */
  private val invalidateItemAtlas =
    MethodHandles.privateLookupIn(GuiRenderer::class.java, MethodHandles.lookup())
      .unreflect(GuiRenderer::class.java.getDeclaredMethod("invalidateItemAtlas"))
  private val displayItems = ImplStatics.field(CreativeModeTab::class.java, "displayItems")
  private val searchItems =
    ImplStatics.field(CreativeModeTab::class.java, "displayItemsSearchTab")
  private val idRegistry = ImplStatics.field(SynchedEntityData::class.java, "ID_REGISTRY")
  private val classToLastId = ImplStatics.field(ClassTreeIdRegistry::class.java, "classToLastIdCache")

  /**
   * Empties the held-item renders, the HUD's tool-highlight title, and both crosshair
   * references.
   */
  private fun dropHeldAndAimed(minecraft: Minecraft) {
    val inHand = minecraft.entityRenderDispatcher.itemInHandRenderer
    mainHandItem.set(inHand, ItemStack.EMPTY)
    offHandItem.set(inHand, ItemStack.EMPTY)
    lastToolHighlight.set(minecraft.gui.hud, ItemStack.EMPTY)

    minecraft.hitResult = null
    minecraft.crosshairPickEntity = null
    // The dispatcher holds its own crosshair entity, so clearing only Minecraft's copy would leave
    // it set.
    ImplStatics.field(EntityRenderDispatcher::class.java, "crosshairPickEntity")
      .set(minecraft.entityRenderDispatcher, null)
  }

  /** Resets the level renderer's data and the level extractor's render state. */
  private fun dropLevelRenderData(minecraft: Minecraft) {
    minecraft.levelRenderer.resetLevelRenderData()
    (levelRenderState.get(minecraft.levelExtractor) as LevelRenderState).reset()
  }

  /** Invalidates the GUI renderer's item atlas. */
  private fun dropGuiItemAtlas(minecraft: Minecraft) {
    invalidateItemAtlas(guiRenderer.get(minecraft.gameRenderer))
  }

  /** Replaces every creative tab's display and search item sets with empty ones. */
  private fun dropCreativeTabContents() {
    for (tab in CreativeModeTabs.allTabs()) {
      // Each tab and field gets its own new set, so no two share one mutable set.
      displayItems.set(tab, ItemStackLinkedSet.createTypeAndComponentsSet())
      searchItems.set(tab, ItemStackLinkedSet.createTypeAndComponentsSet())
    }
  }

  /**
   * Drops every entry of the entity-data class id cache keyed by a class the given loader
   * defines.
   */
  fun forgetClasses(loader: ClassLoader) {
    // Runs on the client thread and waits for it to finish.
    Minecraft.getInstance().executeBlocking {
      @Suppress("UNCHECKED_CAST")
      val ids = classToLastId.get(idRegistry.get(null)) as MutableMap<Class<*>, Int>
      // Identity comparison removes only classes this exact loader defines; classes from its
      // parent or child loaders keep their entries.
      ids.keys.removeIf { it.classLoader === loader }
    }
  }
}
