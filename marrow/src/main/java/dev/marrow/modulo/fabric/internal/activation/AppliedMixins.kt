package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.weave.engine.sites.BrokenSite
import net.minecraft.client.Minecraft

/**
 * Resolves which mods applied mixins to the target classes the integrity scan flags.
 */
internal object AppliedMixins {
    /**
     * Key under which each mixin config records the id of the mod that owns it.
     */
    private const val MOD_ID_DECORATION = "fabric-modId"

    private const val CLASS_INFO = "org.spongepowered.asm.mixin.transformer.ClassInfo"
    private const val MIXIN_INFO = "org.spongepowered.asm.mixin.extensibility.IMixinInfo"
    private const val MIXIN_CONFIG = "org.spongepowered.asm.mixin.extensibility.IMixinConfig"

    /**
     * Reads the owners of [internalName] from Mixin's runtime class info: each applied mixin is
     * listed in the target's `mixins` collection, and each mixin's config names its owning mod via
     * `fabric-modId`, falling back to the config name.
     *
     * Returns one entry per config, not per mixin, sorted. Returns empty when the Mixin class info
     * isn't available or the class was never targeted.
     */
    fun ownersOf(internalName: String): List<String> {
        // Mixin's classes are looked up through the loader that loaded the game classes; a null
        // loader gives an empty result.
        val loader = Minecraft::class.java.classLoader ?: return emptyList()
        val classInfo = loaded(loader, CLASS_INFO) ?: return emptyList()
        val info =
            classInfo.getMethod("forName", String::class.java).invoke(null, internalName)
                ?: return emptyList()
        // `mixins` is a private field on ClassInfo, so it has to be read reflectively with access
        // forced.
        val mixinsField = classInfo.getDeclaredField("mixins")
        mixinsField.isAccessible = true
        val mixins = mixinsField.get(info) as? Collection<*> ?: return emptyList()
        // Once ClassInfo has loaded, these Mixin types are expected from the same loader; if
        // either is missing, this throws.
        val mixinInfo = loaded(loader, MIXIN_INFO)!!
        val getConfig = mixinInfo.getMethod("getConfig")
        val config = loaded(loader, MIXIN_CONFIG)!!
        val hasDecoration = config.getMethod("hasDecoration", String::class.java)
        val getDecoration = config.getMethod("getDecoration", String::class.java)
        val getName = config.getMethod("getName")
        // A sorted set keeps one entry per owner in name order, so mixins a, a and b give [a, b].
        return sortedSetOf<String>().apply {
            for (mixin in mixins) {
                // Null entries and mixins with no config are skipped.
                val mixinConfig = mixin?.let(getConfig::invoke) ?: continue
                add(
                    if (hasDecoration.invoke(mixinConfig, MOD_ID_DECORATION) as Boolean) {
                        getDecoration.invoke(mixinConfig, MOD_ID_DECORATION) as String
                    } else {
                        getName.invoke(mixinConfig) as String
                    },
                )
            }
        }.toList()
    }

    /** Looks up the class without initializing it; null when the loader can't find it. */
    private fun loaded(
        loader: ClassLoader,
        name: String,
    ): Class<*>? =
        try {
            // Passing false avoids running the class's static initializers.
            Class.forName(name, false, loader)
        } catch (_: ClassNotFoundException) {
            null
        }

    /**
     * Which mods own mixins in the broken target classes. Empty when none of them has applied
     * mixins.
     */
    fun describe(broken: List<BrokenSite>): String =
        broken
            .map { it.description.targetOwner }
            .distinct()
            .mapNotNull { owner ->
                ownersOf(owner)
                    .takeIf { it.isNotEmpty() }
                    ?.let { "${owner.substringAfterLast('/')} has mixins from: ${it.joinToString(", ")}" }
            }
            .joinToString("; ")
}
