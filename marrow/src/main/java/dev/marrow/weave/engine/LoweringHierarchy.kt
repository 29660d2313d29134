package dev.marrow.weave.engine

import java.lang.classfile.ClassHierarchyResolver
import java.lang.constant.ClassDesc

/**
 * Class hierarchy lookups for the Class-File-API lowering passes.
 *
 * [resolving] scopes a cached, loader-backed resolver (resource parsing, then class loading) to the
 * current thread for the duration of its body; [classInfo] consults that resolver first and falls
 * back to the JDK default resolver.
 */
object LoweringHierarchy {

    private val DEFAULT: ClassHierarchyResolver =
        ClassHierarchyResolver.defaultResolver()

    private val scoped = ThreadLocal<ClassHierarchyResolver?>()
    private val scopedLoader = ThreadLocal<ClassLoader?>()

    fun <T> resolving(definingLoader: ClassLoader?, body: () -> T): T {
        val previous = scoped.get()
        val previousLoader = scopedLoader.get()
        scopedLoader.set(definingLoader)
        // A null loader installs no scoped resolver, so classInfo then answers only from the JDK
        // default.
        val resolver = definingLoader?.let { loader ->
            ClassHierarchyResolver.ofResourceParsing(loader)
                .orElse(ClassHierarchyResolver.ofClassLoading(loader))
                .cached()
        }
        scoped.set(resolver)
        return try {
            body()
        } finally {
            // Restoring the saved values rather than clearing them lets resolving calls nest on
            // one thread.
            scoped.set(previous)
            scopedLoader.set(previousLoader)
        }
    }

    fun classInfo(classDesc: ClassDesc): ClassHierarchyResolver.ClassHierarchyInfo? {
        scoped.get()?.getClassInfo(classDesc)?.let { return it }
        return DEFAULT.getClassInfo(classDesc)
    }

    fun loadVisibleClass(binaryName: String): Class<*>? =
        try {
            // Passing false skips static initializers; outside resolving the loader is null, which
            // means the bootstrap loader.
            Class.forName(binaryName, false, scopedLoader.get())
        } catch (e: ClassNotFoundException) {
            null
        } catch (e: LinkageError) {
            null
        }
}
