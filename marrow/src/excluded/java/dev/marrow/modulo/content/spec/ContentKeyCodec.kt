/*
 * Writes and reads a content key as one UTF-8 string; encode and decode must keep the same length
 * bound of 194 so that written keys read back.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.common.content.ContentKey

internal object ContentKeyCodec : Codec<ContentKey> {

    override fun encode(value: ContentKey, output: BoundedOutput) {
        output.writeUtf8(value.value, 194)
    }

    override fun decode(input: BoundedInput): ContentKey = ContentKey(input.readUtf8(194))
}
