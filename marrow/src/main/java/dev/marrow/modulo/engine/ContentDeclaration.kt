/*
 * Pairs a declared content key with its package, its registry kind and the factory that builds its
 * value from Installed.
 */
package dev.marrow.modulo.engine

import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.content.ContentKey

internal class ContentDeclaration(
    val packageId: PackageId,
    val kind: RegistryKind<*, *, *>,
    val key: ContentKey,
    val factory: (Installed) -> Any
)
