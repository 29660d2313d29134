/*
 * Enumerates the kinds of site a description can name.
 */
package dev.marrow.weave.engine.sites

enum class SiteKind { METHOD, CALL, DELEGATION, FIELD_READ, FIELD_WRITE, LOCAL_READ, LOCAL_WRITE, CONDITION, CREATION }
