package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.ExtensionLogger

/**
 * Functional interface that creates an ExtensionLogger for an extension identity and can be
 * written as a lambda.
 */
internal fun interface ExtensionLoggerFactory {
    fun create(identity: ExtensionIdentity): ExtensionLogger
}
