/*
 * Adapts an SLF4J logger to ExtensionLogger: each level forwards the message, and any failure,
 * unchanged to the matching SLF4J level.
 */
package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.common.ExtensionLogger
import org.slf4j.Logger

class FabricExtensionLogger(private val delegate: Logger) : ExtensionLogger {
    override fun debug(message: String) = delegate.debug(message)
    override fun info(message: String) = delegate.info(message)
    override fun warn(message: String, failure: Throwable?) = delegate.warn(message, failure)
    override fun error(message: String, failure: Throwable?) = delegate.error(message, failure)
}
