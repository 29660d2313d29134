/*
 * Enumerates four scope kinds: process, connection, profile and extension.
 */
package dev.marrow.modulo.common

enum class ScopeKind {
  PROCESS,
  CONNECTION,
  PROFILE,
  EXTENSION,
}
