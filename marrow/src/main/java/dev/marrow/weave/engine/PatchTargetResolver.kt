/*
 * Resolves declared owner names to single modifiable classes defined by one target loader, and
 * classifies how a type is visible from that loader. resolveTargets first scans the classes
 * Instrumentation reports as loaded, then loads any missing owners through the target loader. It
 * throws PatchRuntimeException for an absent, ambiguous or unmodifiable target. probeVisibility
 * loads the type without initialization through the bootstrap, platform and target loaders, then
 * compares the Class identities it gets back.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.bootstrap.PatchBootstrap
import java.lang.constant.ClassDesc
import java.lang.instrument.Instrumentation
import java.util.TreeMap

object PatchTargetResolver {

    enum class Visibility { PRIMITIVE, JDK_OR_BOOTSTRAP, TARGET_LOADER, PATCH_BOOTSTRAP, NOT_VISIBLE }

    data class VisibilityProbe(val descriptor: String, val visibility: Visibility) {
        val isVisible: Boolean get() = visibility != Visibility.NOT_VISIBLE
    }

    /**
     * Resolves each declared owner to exactly one modifiable class defined by the target loader,
     * loading it through that loader when no matching class is loaded yet.
     */
    fun resolveTargets(
        instrumentation: Instrumentation,
        targetLoader: ClassLoader?,
        owners: Set<String>
    ): Set<Class<*>> {
        // Keys are sorted, so owners are checked, and the first failure is thrown, in name order.
        // Seeding every owner means loaded classes with any other name are ignored.
        val candidatesByOwner = TreeMap<String, MutableList<Class<*>>>()
        owners.forEach { owner -> candidatesByOwner[owner] = mutableListOf() }
        // Only classes whose defining loader is the very same object as targetLoader count; a null
        // targetLoader matches bootstrap-defined classes.
        instrumentation.allLoadedClasses.forEach { loaded ->
            candidatesByOwner[loaded.name]?.takeIf { loaded.classLoader === targetLoader }?.add(loaded)
        }
        val targets = linkedSetOf<Class<*>>()
        candidatesByOwner.forEach { (owner, candidates) ->
            if (candidates.isEmpty()) {
                // loadThroughTargetLoader returns one class or throws, so an owner with no loaded
                // match ends up with exactly one candidate.
                candidates += loadThroughTargetLoader(owner, targetLoader)
            }
            // Reached only with several loaded matches; for example, 2 classes with this name
            // defined by targetLoader fail as TARGET_CLASS_AMBIGUOUS.
            if (candidates.size != 1) {
                throw PatchRuntimeException(
                    PatchRuntimeException.Code.TARGET_CLASS_AMBIGUOUS,
                    "Patch target $owner resolved to ${candidates.size} loaded classes"
                )
            }
            val target = candidates.first()
            if (!instrumentation.isModifiableClass(target)) {
                throw PatchRuntimeException(
                    PatchRuntimeException.Code.TARGET_NOT_MODIFIABLE,
                    "Patch target $owner is not modifiable"
                )
            }
            targets += target
        }
        // Set.copyOf returns an unmodifiable set with unspecified iteration order, so the name
        // order is not kept. An empty owners set yields an empty set.
        return java.util.Set.copyOf(targets)
    }

    fun probeVisibility(type: ClassDesc, targetLoader: ClassLoader?): VisibilityProbe {
        val descriptor = type.descriptorString()
        if (type.isPrimitive) return VisibilityProbe(descriptor, Visibility.PRIMITIVE)
        // Arrays are judged by their innermost element type, so
        // [[Ldev/marrow/weave/bootstrap/PatchBootstrap; still counts as a bootstrap reference.
        val component = leafComponent(type)
        val bootstrapReference = component.descriptorString() ==
            PATCH_BOOTSTRAP_DESCRIPTOR
        val loadName = descriptorLoadName(type)
        val bootstrapClass = loadWithoutInitialization(loadName, null)
            ?.takeIf { it.classLoader == null }
        // A platform-loader class counts only if that loader defined it in a named java. or jdk.
        // module.
        val platformClass = loadWithoutInitialization(loadName, PLATFORM_LOADER)
            ?.takeIf {
                val moduleName = it.module.name
                it.classLoader === PLATFORM_LOADER &&
                    it.module.isNamed &&
                    (moduleName?.startsWith("java.") == true ||
                        moduleName?.startsWith("jdk.") == true)
            }
        val targetClass = loadWithoutInitialization(loadName, targetLoader)
        return when {
            // The descriptor text alone is not enough: the target loader must resolve the same
            // PatchBootstrap Class this code links against. A same-named copy falls through to
            // TARGET_LOADER.
            bootstrapReference &&
                targetClass?.let { leafComponent(it) == PatchBootstrap::class.java } == true ->
                VisibilityProbe(descriptor, Visibility.PATCH_BOOTSTRAP)
            // Because this compares identity, a target loader that defines its own class under a
            // JDK name is reported as TARGET_LOADER.
            targetClass != null && (targetClass === bootstrapClass || targetClass === platformClass) ->
                VisibilityProbe(descriptor, Visibility.JDK_OR_BOOTSTRAP)
            targetClass != null ->
                VisibilityProbe(descriptor, Visibility.TARGET_LOADER)
            else -> VisibilityProbe(descriptor, Visibility.NOT_VISIBLE)
        }
    }

    private fun loadThroughTargetLoader(owner: String, targetLoader: ClassLoader?): Class<*> {
        val target = try {
            // Passing initialize=false keeps the target's static initializers from running during
            // resolution.
            Class.forName(owner, false, targetLoader)
        } catch (failure: ClassNotFoundException) {
            throw PatchRuntimeException(
                PatchRuntimeException.Code.TARGET_NOT_LOADED,
                "Patch target $owner is not loadable by the explicit target loader",
                failure
            )
        } catch (failure: LinkageError) {
            throw PatchRuntimeException(
                PatchRuntimeException.Code.TARGET_NOT_LOADED,
                "Patch target $owner failed to link in the explicit target loader",
                failure
            )
        }
        // forName may return a class found by delegating to a parent loader, which the target
        // loader did not define.
        if (target.classLoader !== targetLoader) {
            throw PatchRuntimeException(
                PatchRuntimeException.Code.TARGET_NOT_LOADED,
                "Patch target $owner is defined by another loader, not the explicit target loader"
            )
        }
        return target
    }

    private tailrec fun leafComponent(type: ClassDesc): ClassDesc =
        if (type.isArray) leafComponent(type.componentType()) else type

    private tailrec fun leafComponent(type: Class<*>): Class<*> =
        if (type.isArray) leafComponent(type.componentType) else type

    private fun descriptorLoadName(type: ClassDesc): String {
        val descriptor = type.descriptorString()
        return if (type.isArray) descriptor.replace('/', '.')
        else descriptor.removePrefix("L").removeSuffix(";").replace('/', '.')
    }

    /**
     * Every load failure collapses to null, which probeVisibility reads as not visible through
     * that loader (a null loader meaning bootstrap).
     */
    private fun loadWithoutInitialization(name: String, loader: ClassLoader?): Class<*>? =
        try {
            Class.forName(name, false, loader)
        } catch (_: ClassNotFoundException) {
            null
        } catch (_: LinkageError) {
            null
        } catch (_: SecurityException) {
            null
        } catch (_: RuntimeException) {
            null
        }

    private val PLATFORM_LOADER = ClassLoader.getPlatformClassLoader()
    /**
     * Becomes Ldev/marrow/weave/bootstrap/PatchBootstrap;, which is compared against the leaf
     * component's descriptor.
     */
    private val PATCH_BOOTSTRAP_DESCRIPTOR =
        "L${PatchBootstrap::class.java.name.replace('.', '/')};"
}
