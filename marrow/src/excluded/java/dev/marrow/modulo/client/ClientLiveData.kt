package dev.marrow.modulo.client

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.content.ContentKey

/**
 * A subscribable subset of the data accessor for live client lanes.
 */
interface ClientLiveData {

    /**
     * Subscribes to a key's value; the handler receives the current bytes, or
     * null when absent. The returned registration ends the subscription.
     */
    fun subscribe(key: ContentKey, handler: (ByteArray?) -> Unit): Registration

    /**
     * 256 * 1024 = 262,144 bytes (256 KiB) per value. Subscribing to the same key twice counts
     * once toward the 128-key limit.
     */
    companion object {
        /** Maximum value size in bytes for a live key. */
        const val MAXIMUM_BLOB_BYTES: Int = 256 * 1024

        /** Distinct keys one extension may subscribe. */
        const val MAXIMUM_KEYS_PER_EXTENSION: Int = 128
    }
}
