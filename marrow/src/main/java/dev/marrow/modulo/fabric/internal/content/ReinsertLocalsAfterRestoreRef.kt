/*
 * Wraps a Mirror so that its reinsertLocalsAfterRestore can be passed where a no-argument Unit
 * function is expected.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.fabric.internal.content.ClientRegistrySurgeon.Mirror

/** Function reference to [Mirror.reinsertLocalsAfterRestore]. */
internal class ReinsertLocalsAfterRestoreRef(private val receiver: Mirror) : () -> Unit {
  /**
   * Each call forwards to the same receiver.
   */
  override fun invoke(): Unit = receiver.reinsertLocalsAfterRestore()
}
