/*
 * Turns static patch handler declarations into method handles keyed by handler key. Each owner
 * class is loaded through a client slice loader whose parent must be the game loader. Each
 * declaration's public static method is looked up, bound to its operation through
 * PatchHandlerBinding and checked against the expected effective descriptor. Some operation kinds
 * also keep the raw handler under a separate wrap key. Duplicate keys and reflective failures
 * raise IllegalArgumentException.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.weave.engine.PatchHandlerBinding
import dev.marrow.weave.engine.ir.StaticPatchHandler
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.reflect.Modifier
import net.minecraft.client.Minecraft

internal object ExactPatchHandlerResolver {
    /**
     * Uses the loader that defined the Minecraft class as the game loader.
     */
    fun resolve(
        loader: ClientExtensionLoader,
        declarations: List<StaticPatchHandler>,
    ): Map<String, MethodHandle> = resolve(loader, Minecraft::class.java.classLoader, declarations)

    fun resolve(
        loader: ClientExtensionLoader,
        gameLoader: ClassLoader?,
        declarations: List<StaticPatchHandler>,
    ): Map<String, MethodHandle> {
        // This is an identity check, so a null game loader matches only a null parent.
        require(loader.parent === gameLoader) { "Client slice loader parent is not the explicit game loader" }
        val bindings = LinkedHashMap<String, MethodHandle>()
        declarations.forEach { declaration ->
            val binding = resolveOne(loader, gameLoader, declaration)
            // Handler keys and raw wrap keys share one map, so a clash between the two kinds also
            // fails.
            require(bindings.putIfAbsent(declaration.key, binding.effective) == null) {
                "Patch IR repeats handler key ${declaration.key}"
            }
            binding.declaredWrap
                ?.let { wrap ->
                    val rawKey = PatchHandlerBinding.rawWrapHandlerKey(declaration.operation.operationId)
                    require(bindings.putIfAbsent(rawKey, wrap) == null) {
                        "Patch IR repeats raw wrap key $rawKey"
                    }
                }
        }
        // Returns an unmodifiable copy, and Map.copyOf does not promise the insertion order the
        // LinkedHashMap kept.
        return java.util.Map.copyOf(bindings)
    }

    private data class ResolvedHandler(
        val effective: MethodHandle,
        val declaredWrap: MethodHandle?,
    )

    private fun resolveOne(
        loader: ClientExtensionLoader,
        gameLoader: ClassLoader?,
        declaration: StaticPatchHandler,
    ): ResolvedHandler = try {
        val owner = Class.forName(declaration.ownerBinaryName, false, loader)
        /**
         * The owner must be defined by the slice loader itself, not found through parent
         * delegation.
         */
        require(owner.classLoader === loader && Modifier.isPublic(owner.modifiers)) {
            "Patch handler owner is not a public class in its exact slice loader: ${declaration.ownerBinaryName}"
        }
        val declaredType = MethodType.fromMethodDescriptorString(declaration.declaredDescriptor, loader)
        val handler = MethodHandles.publicLookup().findStatic(owner, declaration.methodName, declaredType)
        val effective = PatchHandlerBinding.bindOperation(declaration.operation, handler, loader) { name ->
            Class.forName(name, false, gameLoader)
        }
        val observed = effective.type().descriptorString()
        require(observed == declaration.effectiveDescriptor) {
            "Patch handler ${declaration.key} resolves as $observed, expected ${declaration.effectiveDescriptor}"
        }
        ResolvedHandler(
            effective,
            handler.takeIf { PatchHandlerBinding.retainsRawHandler(declaration.operation.kind) },
        )
    } catch (failure: ReflectiveOperationException) {
        // Only reflective failures are wrapped here; IllegalArgumentException from the require
        // checks passes through unchanged.
        throw IllegalArgumentException("Cannot resolve exact patch handler ${declaration.key}", failure)
    }
}
