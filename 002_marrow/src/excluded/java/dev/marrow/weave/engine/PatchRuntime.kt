package dev.marrow.weave.engine

import dev.marrow.weave.LocalRef
import dev.marrow.weave.PatchOperation

// Every target referenced by an inject operation with shares or writable locals
// must resolve the same LocalRef class through its defining loader.
internal fun requireLocalRefVisibility(
    operations: List<PatchOperation>,
    targets: Collection<Class<*>>,
) {
    // Collects owners of inject operations needing LocalRef, meaning those with shares or
    // ref-capturing locals. These are binary names, matching Class.getName.
    val referencingOwners =
        operations
            .asSequence()
            .mapNotNull { it as? PatchOperation.Inject }
            .filter { it.shares.isNotEmpty() || it.locals.any(PatchOperation.LocalCapture::ref) }
            .mapTo(HashSet()) { it.target.ownerBinaryName }
    // When no operation needs LocalRef, there is nothing to check.
    if (referencingOwners.isEmpty()) return
    for (target in targets) {
        if (target.name !in referencingOwners) continue
        val visible =
            try {
                // initialize=false looks the class up without running its static initializer.
                Class.forName(LocalRef::class.java.name, false, target.classLoader)
            } catch (failure: ClassNotFoundException) {
                throw PatchRuntimeException(
                        PatchRuntimeException.Code.BOOTSTRAP_UNREACHABLE,
                        "LocalRef is not visible to ${target.name}'s defining loader; " +
                            "writable @Local/@Share bytecode cannot link there",
                        failure,
                    )
            }
        // The same name from another loader is a distinct runtime class, so only identity proves
        // the link.
        if (visible !== LocalRef::class.java)
            throw PatchRuntimeException(
                PatchRuntimeException.Code.BOOTSTRAP_UNREACHABLE,
                "${target.name}'s defining loader resolves a different LocalRef class",
            )
    }
}
