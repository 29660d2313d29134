package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.ContentRegistryKind

/**
 * One substitution-ledger entry: a content key together with the registry kind it belongs to.
 */
internal data class LedgeredKey(
    val kind: ContentRegistryKind,
    val key: ContentKey,
) {
    /**
     * Key first, then the kind name in parentheses.
     */
    override fun toString(): String = "$key (${kind.name})"
}
