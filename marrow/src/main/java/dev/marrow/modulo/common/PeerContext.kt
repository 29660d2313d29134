/*
 * Declares no members, so any type may implement it as a peer context.
 */
package dev.marrow.modulo.common

public interface PeerContext
