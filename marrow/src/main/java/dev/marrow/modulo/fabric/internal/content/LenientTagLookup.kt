package dev.marrow.modulo.fabric.internal.content

import com.mojang.serialization.Lifecycle
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Optional
import net.minecraft.core.HolderLookup
import net.minecraft.core.HolderOwner
import net.minecraft.core.HolderSet
import net.minecraft.core.MappedRegistry
import net.minecraft.core.Registry
import net.minecraft.resources.ResourceKey
import net.minecraft.tags.TagKey

/**
 * Wraps a [HolderLookup.Provider] so that an absent registry resolves to an empty frozen
 * registry and an absent tag decays to an EMPTY NAMED holder set instead of failing the lookup.
 * Only `lookup` and tag `get` are intercepted; every other method forwards to the delegate.
 */
internal object LenientTagLookup {
    fun over(delegate: HolderLookup.Provider): HolderLookup.Provider {
        return Proxy.newProxyInstance(
            HolderLookup.Provider::class.java.classLoader,
            arrayOf(HolderLookup.Provider::class.java),
        ) { proxy, method, args ->
            val a = args ?: emptyArray()
            // Matched by name and argument count, so any one-argument lookup overload is
            // intercepted.
            if (method.name == "lookup" && a.size == 1) {
                val key = a[0] as ResourceKey<Registry<Any>>
                val registry = delegate.lookup(key).orElse(null)
                    ?: (MappedRegistry(key, Lifecycle.experimental()).freeze() as HolderLookup.RegistryLookup<Any>)
                Optional.of(lenientLookup(registry)) // Always present, falling back to an empty registry.
            } else if (method.isDefault) {
                // Default methods run on the proxy, so their inner calls pass back through this
                // interception.
                InvocationHandler.invokeDefault(proxy, method, *a)
            } else {
                // Non-default methods go to the real provider unchanged.
                invokeOn(delegate, method, a)
            }
        } as HolderLookup.Provider
    }

    private fun <T> lenientLookup(delegate: HolderLookup.RegistryLookup<T>): HolderLookup.RegistryLookup<T> {
        return Proxy.newProxyInstance(
            HolderLookup.RegistryLookup::class.java.classLoader,
            arrayOf(HolderLookup.RegistryLookup::class.java),
        ) { proxy, method, args ->
            val a = args ?: emptyArray()
            // Only a TagKey argument is intercepted; other one-argument get calls are forwarded.
            if (method.name == "get" && a.size == 1 && a[0] is TagKey<*>) {
                @Suppress("UNCHECKED_CAST") val tag = a[0] as TagKey<T>
                // A tag the delegate has is returned as is.
                delegate.get(tag).orElse(null)?.let { return@newProxyInstance Optional.of(it) }
                // Absent tag: an empty set that still carries the tag name.
                return@newProxyInstance Optional.of(HolderSet.emptyNamed(delegate as HolderOwner<T>, tag))
            }
            if (method.isDefault) InvocationHandler.invokeDefault(proxy, method, *a) else invokeOn(delegate, method, a)
        } as HolderLookup.RegistryLookup<T>
    }

    private fun invokeOn(target: Any, method: Method, args: Array<out Any?>): Any? =
        try {
            method.invoke(target, *args)
        } catch (failure: InvocationTargetException) {
            // Unwraps reflection's wrapper so callers see the delegate's own exception.
            throw failure.cause ?: failure
        }
}
