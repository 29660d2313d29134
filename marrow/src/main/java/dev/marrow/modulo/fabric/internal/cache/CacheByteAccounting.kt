/*
 * Immutable ledger of cache bytes in which accountedBytes tracks stored bytes and reservedBytes
 * tracks space set aside for pending writes. Each operation returns a new copy and uses
 * overflow-checked arithmetic. Because the init block runs on every copy, any operation whose
 * result would be negative fails. reconcile replaces the accounted figure with a scanned total.
 */
package dev.marrow.modulo.fabric.internal.cache

internal data class CacheByteAccounting(
    val accountedBytes: Long = 0,
    val reservedBytes: Long = 0,
) {
    init {
        require(accountedBytes >= 0) { "accountedBytes cannot be negative" }
        require(reservedBytes >= 0) { "reservedBytes cannot be negative" }
    }

    fun reconcile(scannedBytes: Long): CacheByteAccounting {
        require(scannedBytes >= 0) { "scannedBytes cannot be negative" }
        return copy(accountedBytes = scannedBytes)
    }

    /**
     * Bytes to evict so the reservation fits: accounted + reserved + reservation − quota, floored
     * at zero. For example, 80 + 10 + 30 against a quota of 100 gives 20.
     */
    fun evictionRequiredFor(reservation: Long, quotaBytes: Long): Long {
        require(reservation >= 0) { "reservation cannot be negative" }
        require(quotaBytes >= 0) { "quotaBytes cannot be negative" }
        return Math.subtractExact(
            Math.addExact(Math.addExact(accountedBytes, reservedBytes), reservation),
            quotaBytes,
        ).coerceAtLeast(0)
    }

    fun reserve(bytes: Long): CacheByteAccounting {
        require(bytes >= 0) { "reservation cannot be negative" }
        return copy(reservedBytes = Math.addExact(reservedBytes, bytes))
    }

    fun releaseReservation(bytes: Long): CacheByteAccounting {
        require(bytes in 0..reservedBytes) { "reservation release is out of range" }
        return copy(reservedBytes = Math.subtractExact(reservedBytes, bytes))
    }

    /**
     * releasedReservation may be less than bytes when the written size exceeds what was reserved.
     * If it exceeds reservedBytes, the copy fails init.
     */
    fun materialize(bytes: Long, releasedReservation: Long): CacheByteAccounting {
        require(bytes >= 0 && releasedReservation in 0..bytes) { "materialization reservation is out of range" }
        return copy(
            accountedBytes = Math.addExact(accountedBytes, bytes),
            reservedBytes = Math.subtractExact(reservedBytes, releasedReservation),
        )
    }

    /**
     * delta may be negative, for example after eviction, and a result below zero fails init.
     */
    fun adjustAccountedBytes(delta: Long): CacheByteAccounting = copy(
        accountedBytes = Math.addExact(accountedBytes, delta),
    )
}
