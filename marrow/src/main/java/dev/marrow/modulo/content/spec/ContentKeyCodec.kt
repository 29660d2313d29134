/*
 * Converts a ContentKey to and from UTF-8 text of its string value.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.common.content.ContentKey

/** UTF-8 codec for a [ContentKey] within one bounded spec payload. */
public object ContentKeyCodec : Codec<ContentKey> {
    override fun encode(value: ContentKey, output: BoundedOutput): Unit = output.writeUtf8(value.value, output.remaining)

    /**
     * Passes the input's remaining byte count as the read limit, then wraps the text.
     */
    override fun decode(input: BoundedInput): ContentKey = ContentKey(input.readUtf8(input.remaining))
}
