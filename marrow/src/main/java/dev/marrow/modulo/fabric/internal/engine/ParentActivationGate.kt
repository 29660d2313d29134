/*
 * Holds back each offer's activation permission until the NETWORK profile's outcome is known, then
 * turns that outcome into a permission. Admission moves from PENDING to OBSERVED or ABSENT under
 * the lock, and markAbsent succeeds only from PENDING. The terminal future keeps whichever of
 * Absent, Active or Blocked completes it first and ignores later completions. await chains on that
 * future, so callers that register before or after completion get the same answer. An Active
 * network is checked against the offer's builds package by package.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

/** Holds activation of an offer until the NETWORK profile reaches a terminal state. */
internal class ParentActivationGate : ActivationBarrier {
    private enum class NetworkAdmission { PENDING, OBSERVED, ABSENT }
    private sealed interface NetworkTerminal {
        data object Absent : NetworkTerminal
        data class Active(val packages: List<SyncPackageIdentity>) : NetworkTerminal
        data class Blocked(val diagnostic: String) : NetworkTerminal
    }

    private val lock = Any()
    private val terminal = CompletableFuture<NetworkTerminal>()
    private var admission = NetworkAdmission.PENDING

    /**
     * Returns false only after the gate has been marked absent; observing again while OBSERVED
     * still returns true.
     */
    fun markObserved(): Boolean = synchronized(lock) {
        when (admission) {
            NetworkAdmission.PENDING -> { admission = NetworkAdmission.OBSERVED; true }
            NetworkAdmission.OBSERVED -> true
            NetworkAdmission.ABSENT -> false
        }
    }

    fun markAbsent(): Boolean {
        val changed = synchronized(lock) {
            if (admission != NetworkAdmission.PENDING) false
            else {
                admission = NetworkAdmission.ABSENT
                true
            }
        }
        // The future is completed outside the lock. If complete or block already set it, this
        // Absent is ignored, yet the method still returns true.
        if (changed) terminal.complete(NetworkTerminal.Absent)
        return changed
    }

    fun complete(
        outcome: EngineOutcome,
        packages: List<SyncPackageIdentity> = emptyList(),
        diagnostic: String? = null,
    ) {
        // Any outcome other than ACTIVE becomes Blocked, with the diagnostic cut to 500 characters
        // or replaced by a default when it is null. List.copyOf takes a fixed copy of the packages
        // and throws on null elements.
        val state = if (outcome == EngineOutcome.ACTIVE) NetworkTerminal.Active(java.util.List.copyOf(packages))
        else NetworkTerminal.Blocked(diagnostic?.take(500) ?: "NETWORK profile did not become active")
        terminal.complete(state)
    }

    fun block(diagnostic: String) {
        terminal.complete(NetworkTerminal.Blocked(diagnostic.take(500)))
    }

    /**
     * If the future is still pending, thenApply runs this mapping on the thread that completes it;
     * otherwise it runs on the caller's thread.
     */
    override fun await(offer: SyncProfileOffer): CompletionStage<ActivationPermission> =
        terminal.thenApply { network ->
            when (network) {
                NetworkTerminal.Absent -> ActivationPermission.Allowed
                is NetworkTerminal.Blocked -> ActivationPermission.Blocked(network.diagnostic)
                is NetworkTerminal.Active -> validateLockstep(network.packages, offer.packages)
            }
        }

    private fun validateLockstep(
        networkPackages: List<SyncPackageIdentity>,
        backendPackages: List<SyncPackageIdentity>,
    ): ActivationPermission {
        // If NETWORK lists a packageId twice, associateBy keeps the last entry.
        val networkByPackage = networkPackages.associateBy { it.packageId }
        backendPackages.forEach { backend ->
            val network = networkByPackage[backend.packageId] ?: return@forEach
            if (network.buildId != backend.buildId) {
                return ActivationPermission.Blocked(mismatchDiagnostic(network, backend))
            }
        }
        return ActivationPermission.Allowed
    }

    /**
     * Each name and build ID is shortened before they are joined, and the whole text is capped at
     * 500 characters like the other diagnostics.
     */
    private fun mismatchDiagnostic(
        network: SyncPackageIdentity,
        backend: SyncPackageIdentity,
    ): String = (
        "Cross-host build mismatch for ${network.packageId.value}: " +
            "NETWORK ${abbreviate(network.artifactBasename, 120)}@${abbreviate(network.buildId.value, 48)} != " +
            "BACKEND ${abbreviate(backend.artifactBasename, 120)}@${abbreviate(backend.buildId.value, 48)}"
        ).take(500)

    private fun abbreviate(value: String, maximum: Int): String {
        if (value.length <= maximum) return value
        // The result is exactly maximum characters long. With maximum 48, left is 23, then one
        // ellipsis, then the last 24, so a 60-character ID becomes 23 + 1 + 24 = 48.
        val left = (maximum - 1) / 2
        return value.take(left) + "…" + value.takeLast(maximum - left - 1)
    }
}
