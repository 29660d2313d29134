package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Digest

/** `ACTIVATE` body. */
data class SyncActivate(val profileFingerprint: Digest)
