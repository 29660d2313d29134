package dev.marrow.modulo.fabric.internal.content

import net.minecraft.core.Holder
import net.minecraft.core.RegistrationInfo

/** One client-local extracted from the client's own registry before an op. */
internal class ExtractedClientLocal(
    val originalRawId: Int,
    val reference: Holder.Reference<*>,
    val value: Any,
    val registration: RegistrationInfo?,
) {
    val key: String
        get() = reference.key().identifier().toString()
    /**
     * Stays -1 until a new raw id is assigned to this entry.
     */
    var reslottedRawId: Int = -1
}
