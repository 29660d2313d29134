/*
 * Turns a slice symbol from metadata into a live ClientSlice. It loads the class through the given
 * loader and checks that it is a public concrete ClientSlice. It then reads the INSTANCE field or
 * calls the no-arg constructor, as the symbol's construction mode selects. activate only forwards
 * the context. collectContentFactories calls prepare only when the symbol lists that hook, after
 * confirming a concrete public instance method exists. Rule breaches raise
 * InvalidClientSliceException.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.client.ClientContentFactories
import dev.marrow.modulo.client.ClientContext
import dev.marrow.modulo.client.ClientSlice
import dev.marrow.modulo.fabric.internal.content.ContentFactoryCollector
import dev.marrow.modulo.protocol.metadata.SliceConstruction
import dev.marrow.modulo.protocol.metadata.SliceSymbol
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.InvocationTargetException

internal class ClientSliceBinding(private val symbol: SliceSymbol) {
    fun instantiate(loader: ClassLoader): ClientSlice {
        val owner = try {
            // Metadata holds the JVM internal name, so a/b/Foo becomes a.b.Foo; false defers
            // static initialization until INSTANCE is read or the constructor runs.
            Class.forName(symbol.ownerInternalName.replace('/', '.'), false, loader)
        } catch (failure: ClassNotFoundException) {
            throw InvalidClientSliceException("Client slice class is absent", failure)
        }
        if (!ClientSlice::class.java.isAssignableFrom(owner)) {
            throw InvalidClientSliceException("Client slice class does not implement ${ClientSlice::class.java.name}")
        }
        if (!Modifier.isPublic(owner.modifiers) || Modifier.isAbstract(owner.modifiers) || owner.isInterface) {
            throw InvalidClientSliceException("Client slice class is not a public concrete class")
        }
        // The path is chosen only by the symbol's construction mode, not by inspecting the class.
        val instance = when (symbol.construction) {
            SliceConstruction.OBJECT -> {
                val field = try {
                    owner.getDeclaredField("INSTANCE")
                } catch (failure: NoSuchFieldException) {
                    throw InvalidClientSliceException("Client slice class lacks its declared object INSTANCE", failure)
                }
                val modifiers = field.modifiers
                // The field's declared type must equal the owner class exactly, so a field typed
                // as a supertype is rejected.
                if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers) ||
                    !Modifier.isFinal(modifiers) || field.type != owner
                ) {
                    throw InvalidClientSliceException("Client slice INSTANCE is not a public static final self-typed field")
                }
                field.get(null)
                    ?: throw InvalidClientSliceException("Client slice INSTANCE is null")
            }
            SliceConstruction.CONSTRUCTOR -> {
                val constructor = try {
                    owner.getDeclaredConstructor()
                } catch (failure: NoSuchMethodException) {
                    throw InvalidClientSliceException("Client slice class lacks its declared no-arg constructor", failure)
                }
                if (!Modifier.isPublic(constructor.modifiers)) {
                    throw InvalidClientSliceException("Client slice constructor is not public")
                }
                try {
                    constructor.newInstance()
                } catch (failure: InvocationTargetException) {
                    // Unwrapping lets the constructor's own exception propagate instead of the
                    // reflective wrapper.
                    throw failure.cause ?: failure
                }
            }
        }
        // The earlier assignability check ensures this cast succeeds; it only narrows the static
        // type.
        return ClientSlice::class.java.cast(instance)
    }

    fun activate(
        instance: ClientSlice,
        context: ClientContext,
    ) {
        instance.activate(context)
    }

    // A manifest-declared prepare hook must be a real (non-bridge, non-synthetic) declaration
    // somewhere in the slice's class chain; it is searched with getDeclaredMethod per class.
    internal fun collectContentFactories(
        instance: ClientSlice,
        into: ContentFactoryCollector,
    ) {
        // Without a declared "prepare" hook, prepare is never invoked, even if the class defines
        // one.
        if ("prepare" !in symbol.hooks) return
        var overriding: Method? = null
        var cursor: Class<*>? = instance.javaClass
        while (overriding == null && cursor != null) {
            overriding =
                try {
                    cursor.getDeclaredMethod(
                        "prepare",
                        ClientContentFactories::class.java,
                    ).takeUnless { it.isBridge || it.isSynthetic }
                } catch (failure: NoSuchMethodException) {
                    null
                }
            cursor = cursor.superclass
        }
        // The search stops at the nearest real declaration, so if that one is abstract, no
        // concrete override exists below it.
        if (overriding == null || Modifier.isAbstract(overriding.modifiers)) {
            throw InvalidClientSliceException("Manifest prepare hook is absent from the compiled slice class")
        }
        if (!Modifier.isPublic(overriding.modifiers) || Modifier.isStatic(overriding.modifiers)) {
            throw InvalidClientSliceException("Prepare hook must be a public instance method")
        }
        // The call goes through the interface, so virtual dispatch reaches the override found
        // above.
        instance.prepare(into)
    }
}
