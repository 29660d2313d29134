package dev.marrow.modulo.protocol.metadata

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.PackageId

object DependencyDrift {
    /**
     * Build ids print only their first 12 characters; take keeps shorter ids whole.
     */
    private const val SHORT = 12

    /**
     * Describes how the installed build of a dependency differs from the one
     * the consumer was built against. Null when the installed build is the one
     * the consumer was built against.
     */
    fun line(consumer: PackageId, dependency: ReleaseDependency, installed: BuildId): String? =
        if (installed == dependency.buildId) null
        else {
            // The three JVM linkage errors named below arise when a dependency's binary changed
            // under already compiled callers.
            val library = dependency.packageId.value
            "${consumer.value} was built against $library build " +
                "${dependency.buildId.value.take(SHORT)}; build ${installed.value.take(SHORT)} is installed. " +
                "A NoSuchMethodError, NoSuchFieldError or AbstractMethodError naming a $library class means " +
                "${consumer.value} needs a rebuild."
        }
}
