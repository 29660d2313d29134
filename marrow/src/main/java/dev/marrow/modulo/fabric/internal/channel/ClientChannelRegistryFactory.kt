/*
 * Declares a single-method factory that builds a ChannelRegistry for one extension identity from
 * its RuntimeScope and a default DeliveryScheduler.
 */
package dev.marrow.modulo.fabric.internal.channel

import dev.marrow.modulo.common.ChannelRegistry
import dev.marrow.modulo.common.DeliveryScheduler
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope

internal fun interface ClientChannelRegistryFactory {
  fun create(
      identity: ExtensionIdentity,
      extensionScope: RuntimeScope,
      defaultScheduler: DeliveryScheduler,
  ): ChannelRegistry
}
