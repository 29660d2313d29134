package dev.marrow.modulo.engine.plan

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.engine.RegistryKind

/**
 * One content entry extracted from a registry: its key, kind, value, durability,
 * extra data, and the number of states that belong to it ([stateCount]).
 */
class ExtractedEntry(
    val key: ContentKey,
    val kind: RegistryKind<*, *, *>,
    val value: Any,
    val durable: DurableSpec?,
    val extra: ByteArray,
    val stateCount: Int,
)
