package dev.marrow.modulo.engine.game

import com.mojang.serialization.Lifecycle

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Optional

import net.minecraft.core.Holder
import net.minecraft.core.HolderLookup
import net.minecraft.core.HolderSet
import net.minecraft.core.MappedRegistry
import net.minecraft.core.Registry
import net.minecraft.core.RegistryAccess
import net.minecraft.core.component.DataComponentInitializers
import net.minecraft.core.component.DataComponentMap
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.tags.TagKey
import net.minecraft.world.item.Item

/**
 * Binds an item's components through Mojang's own initializer, obtained by reflection rather than copied.
 *
 * Tags are resolved leniently: a tag that resolves to nothing yields an empty set and is reported, so the
 * item can be bound again with [rebind] once every tag has had its chance to resolve.
 */
object ItemComponentBinding {
    /**
     * Item.Properties.finalizeInitializer is not public, so a private lookup is taken once when
     * this object initialises; if the method or its signature is absent, that first use fails
     * rather than any later bind.
     */
    private val finalizeInitializer: MethodHandle =
        MethodHandles.privateLookupIn(Item.Properties::class.java, MethodHandles.lookup())
            .findVirtual(
                Item.Properties::class.java,
                "finalizeInitializer",
                MethodType.methodType(
                    DataComponentInitializers.Initializer::class.java,
                    Component::class.java,
                    Identifier::class.java,
                ),
            )

    /** What [rebind] needs to bind an item again. */
    class Deferred(
        val reference: Holder.Reference<Item>,
        val properties: Item.Properties,
        val key: ResourceKey<Item>,
        val translationPrefix: String,
    )

    /**
     * Binds [reference]'s components, returning the item for [rebind] to bind again if any tag resolved to
     * nothing, or `null` if none did or [Holder.Reference.areComponentsBound] was already true.
     */
    fun bind(
        reference: Holder.Reference<Item>,
        properties: Item.Properties,
        key: ResourceKey<Item>,
        translationPrefix: String,
    ): Deferred? {
        // A second bind of an already bound reference is skipped; only rebind binds again.
        if (reference.areComponentsBound()) return null
        val unresolved = mutableListOf<TagKey<*>>()
        // The initializer runs synchronously inside build, so every unresolved tag is collected
        // before the list is checked.
        reference.bindComponents(build(properties, key, translationPrefix) { unresolved.add(it) })
        return if (unresolved.isEmpty()) null else Deferred(reference, properties, key, translationPrefix)
    }

    /** Binds the same item again against [registries], with a tag that still resolves to nothing fatal. */
    fun rebind(deferred: Deferred, registries: HolderLookup.Provider) {
        deferred.reference.bindComponents(
            build(deferred.properties, deferred.key, deferred.translationPrefix, registries) {
                // Throwing here aborts build before bindComponents runs, so the reference keeps
                // the components from the first bind.
                error("Item ${deferred.key.identifier()} resolves $it, which no loaded datapack defines")
            },
        )
    }

    /**
     * Finalises [properties] into a component map, resolving tags against [registries] (by default the
     * built-in registries) and reporting each tag that resolves to nothing to [onUnresolvedTag].
     */
    fun build(
        properties: Item.Properties,
        key: ResourceKey<Item>,
        translationPrefix: String,
        registries: HolderLookup.Provider = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY),
        onUnresolvedTag: (TagKey<*>) -> Unit = {},
    ): DataComponentMap {
        val identifier = key.identifier()
        val name =
            Component.translatable(
                "$translationPrefix.${identifier.namespace}.${identifier.path.replace('/', '.')}",
            )
        val builder = DataComponentMap.builder()
        @Suppress("UNCHECKED_CAST")
        val initializer =
            finalizeInitializer.invoke(properties, name, identifier) as DataComponentInitializers.Initializer
        initializer.run(builder, lenient(registries, onUnresolvedTag), key)
        return builder.build()
    }

    /**
     * Wraps [delegate] so that resolving a missing tag is not an error, echoing it to [onUnresolvedTag].
     *
     * A dynamic proxy: default methods are routed through their real implementation, everything else is
     * forwarded to [delegate].
     */
    fun lenient(
        delegate: HolderLookup.Provider,
        onUnresolvedTag: (TagKey<*>) -> Unit = {},
    ): HolderLookup.Provider =
        Proxy.newProxyInstance(
            HolderLookup.Provider::class.java.classLoader,
            arrayOf(HolderLookup.Provider::class.java),
        ) { proxy, method, args ->
            val arguments = args ?: emptyArray()
            when {
                // A registry the delegate does not know is replaced by an empty frozen one.
                method.name == "lookup" && arguments.size == 1 -> {
                    @Suppress("UNCHECKED_CAST")
                    val registryKey = arguments[0] as ResourceKey<Registry<Any>>
                    val real =
                        delegate.lookup(registryKey).orElse(null)
                            ?: MappedRegistry(registryKey, Lifecycle.experimental()).freeze() as HolderLookup.RegistryLookup<Any>
                    Optional.of(lenientLookup(real, onUnresolvedTag))
                }
                // invokeDefault runs a default method with the proxy as receiver, so any lookup it
                // makes goes back through the lenient branch above instead of straight to the
                // delegate.
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *arguments)
                else -> invokeOn(delegate, method, arguments)
            }
        } as HolderLookup.Provider

    @Suppress("UNCHECKED_CAST")
    private fun <T> lenientLookup(
        delegate: HolderLookup.RegistryLookup<T>,
        onUnresolvedTag: (TagKey<*>) -> Unit,
    ): HolderLookup.RegistryLookup<T> =
        Proxy.newProxyInstance(
            HolderLookup.RegistryLookup::class.java.classLoader,
            arrayOf(HolderLookup.RegistryLookup::class.java),
        ) { proxy, method, args ->
            val arguments = args ?: emptyArray()
            // Only a call whose single argument is a TagKey counts as a tag request; a lone
            // ResourceKey or any other argument goes to the delegate unchanged.
            val tag = arguments.singleOrNull() as? TagKey<*>
            when {
                method.name == "get" && tag != null -> {
                    val named = tag as TagKey<T>
                    val found = delegate.get(named)
                    if (found.isPresent) {
                        found
                    } else {
                        // The report comes before the empty set is returned, so a reporter that
                        // throws, as the one in rebind does, stops the initializer before it sees
                        // the empty set.
                        onUnresolvedTag(named)
                        // An empty named set owned by the delegate stands in for the missing tag.
                        Optional.of(HolderSet.emptyNamed(delegate, named))
                    }
                }
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *arguments)
                else -> invokeOn(delegate, method, arguments)
            }
        } as HolderLookup.RegistryLookup<T>

    /** Forwards to [target], reporting the delegate's own failure rather than reflection's wrapper. */
    private fun invokeOn(
        target: Any,
        method: Method,
        arguments: Array<Any?>,
    ): Any? =
        try {
            method.invoke(target, *arguments)
        } catch (failure: InvocationTargetException) {
            // The delegate's own exception is rethrown; the wrapper itself is thrown only when it
            // carries no cause.
            throw failure.cause ?: failure
        }
}
