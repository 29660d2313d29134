package dev.marrow.modulo.engine.plan

import dev.marrow.modulo.engine.delta.RegistryDelta
import dev.marrow.modulo.engine.ledger.ContentLedger

/**
 * The content ledger of a package together with the registry delta it applies.
 */
data class ContentPlan(
    val ledger: ContentLedger,
    val delta: RegistryDelta,
)
