package dev.marrow.modulo.client

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.content.ContentKey

/**
 * Registers callbacks for encoded live-content publications under a content key.
 * The returned handle ends the subscription.
 */
public interface ClientLiveData {
    /**
     * The handler receives the still-encoded bytes, so each subscriber decodes them itself.
     */
    public fun subscribe(key: ContentKey, handler: (ByteArray) -> Unit): Registration
}
