package dev.marrow.modulo.protocol.internal.configuration

/** Terminal reason used to finish one configuration-phase measurement. */
enum class ConfigurationTerminal { ACTIVE, VANILLA, FAILED, CLOSED }
