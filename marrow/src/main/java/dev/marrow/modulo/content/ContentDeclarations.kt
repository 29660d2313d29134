/*
 * Holds declared entries per registry kind and throws IllegalArgumentException at construction if
 * any kind has over 16384 entries.
 */
package dev.marrow.modulo.content

import dev.marrow.modulo.common.content.ContentKey

/** Declared content records grouped by registry kind. */
public class ContentDeclarations(
    public val entries: Map<ContentRegistryKind, Map<ContentKey, ContentDeclaration>>,
) {
    init {
        for ((kind, declared) in entries) {
            // Exactly 16384 entries pass; 16385 fail.
            require(declared.size <= 16384) { "Declared ${kind.registryKey} entries exceed 16384" }
        }
    }
}
