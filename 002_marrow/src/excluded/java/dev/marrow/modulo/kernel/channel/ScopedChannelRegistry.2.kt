package dev.marrow.modulo.kernel.channel

import dev.marrow.modulo.common.ScopeState

/**
 * True while a scope in this state carries channel traffic, that is while it is
 * opening or active.
 */
internal fun ScopeState.carriesChannelTraffic(): Boolean = this == ScopeState.OPENING || this == ScopeState.ACTIVE
