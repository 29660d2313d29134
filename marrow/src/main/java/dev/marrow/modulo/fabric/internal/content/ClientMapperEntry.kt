package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.client.ClientMapperLane

/** A value paired with the mapper lane it belongs to. */
class ClientMapperEntry(val lane: ClientMapperLane, val value: Any)
