/*
 * Attaches a fresh weak identity sidecar store to each declared PatchState field. bind resolves
 * each owner through the given loader, checks the class and field by reflection, and collects
 * Bound handles. Closing a handle unbinds the store from its state and then clears it.
 */
package dev.marrow.weave

import dev.marrow.weave.engine.WeakIdentitySidecarStore
import dev.marrow.weave.engine.ir.UniqueStateDeclaration
import java.lang.reflect.Modifier

internal object UniqueStateBinder {
    class Bound internal constructor(
        private val state: PatchState<*>,
        private val store: WeakIdentitySidecarStore,
    ) : AutoCloseable {
        override fun close() { state.unbind(store); store.clear() }
    }

    /** Atomically binds every declaration or none, in this layer's extension realm. */
    fun bind(states: List<UniqueStateDeclaration>, loader: ClassLoader): List<Bound> {
        val bound = ArrayList<Bound>(states.size)
        try {
            for (declaration in states) bound += bindOne(declaration, loader)
        } catch (failure: Throwable) {
            // Roll back every partial binding before rethrowing.
            closeAll(bound)
            // The catch takes any Throwable, so Errors are rolled back and rethrown unchanged as
            // well.
            throw failure
        }
        // The caller gets an unmodifiable copy, not the working list.
        return java.util.List.copyOf(bound)
    }

    /** Best-effort cleanup, closing bindings in reverse order. */
    fun closeAll(bound: List<Bound>): Unit = bound.asReversed().forEach {
        // An Exception from one close is swallowed so the remaining closes still run, but an Error
        // still propagates.
        try { it.close() } catch (_: Exception) {}
    }

    private fun bindOne(declaration: UniqueStateDeclaration, loader: ClassLoader): Bound {
        // The owner class is initialized here, so its static PatchState field is assigned before
        // it is read.
        val ownerClass = Class.forName(declaration.ownerBinaryName, true, loader)
        // This rejects a class found through a parent loader rather than defined by this exact
        // loader.
        require(ownerClass.classLoader === loader && Modifier.isPublic(ownerClass.modifiers)) {
            "Unique-state owner is not a public class in its exact extension loader: ${declaration.ownerBinaryName}"
        }
        val field = ownerClass.getField(declaration.fieldName)
        require(Modifier.isPublic(field.modifiers) && Modifier.isStatic(field.modifiers) && Modifier.isFinal(field.modifiers) && field.type == PatchState::class.java) {
            "Unique-state field ${declaration.ownerBinaryName}.${declaration.fieldName} must be a public static final PatchState"
        }
        val state = field.get(null) as? PatchState<*>
            ?: throw IllegalArgumentException("Unique-state field ${declaration.ownerBinaryName}.${declaration.fieldName} is not initialized")
        val store = WeakIdentitySidecarStore()
        state.bind(store)
        return Bound(state, store)
    }
}
