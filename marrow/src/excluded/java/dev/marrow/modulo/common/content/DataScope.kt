/*
 * Lists data scopes: SERVER, PLAYER and CLIENT are identityKeyed, and the other four are not.
 */
package dev.marrow.modulo.common.content

enum class DataScope(val identityKeyed: Boolean) {
  SERVER(identityKeyed = true),
  PLAYER(identityKeyed = true),
  CLIENT(identityKeyed = true),
  WORLD(identityKeyed = false),
  ENTITY(identityKeyed = false),
  CHUNK(identityKeyed = false),
  BLOCK_ENTITY(identityKeyed = false),
}
