/*
 * Packs a wire major (4 bits), a wire revision (7 bits) and a protocol number (20 bits) into one
 * positive int and sends it as -1 minus that value, so advertisements lie from -2 down to
 * -2147483647; decode reverses this and returns null for any other number.
 */
package dev.marrow.modulo.protocol.client

/**
 * Packs modulo advertisements into negative status protocol numbers and back.
 * Every packed value is in [1,2147483646]; -1 and all non-negative protocols are not.
 */
object StatusSentinel {
    const val WIRE_MAJOR_MAX = 15
    const val WIRE_REVISION_MAX = 127
    const val MINECRAFT_PROTOCOL_MAX = 1_048_575

    @JvmField val CURRENT = encode(0, 7, 776)

    @JvmStatic fun encode(wireMajor: Int, wireRevision: Int, minecraftProtocol: Int): Int {
        require(wireMajor in 0..WIRE_MAJOR_MAX) { "wireMajor must be in 0..$WIRE_MAJOR_MAX" }
        require(wireRevision in 0..WIRE_REVISION_MAX) { "wireRevision must be in 0..$WIRE_REVISION_MAX" }
        require(minecraftProtocol in 0..MINECRAFT_PROTOCOL_MAX) { "minecraftProtocol must be in 0..$MINECRAFT_PROTOCOL_MAX" }
        // The major sits in bits 27-30, the protocol in bits 7-26 and the revision in bits 0-6.
        // CURRENT packs 776 shl 7 or 7 = 99335 and is sent as -99336.
        val packed = (wireMajor shl MAJOR_SHIFT) or (minecraftProtocol shl REVISION_BITS) or wireRevision
        // All fields at zero would give 0, which maps to -1; all fields at their maximum give
        // Int.MAX_VALUE, which the next check rejects.
        require(packed >= 1) { "Packed status sentinel must be at least 1; -1 is not a usable modulo advertisement" }
        require(packed <= Int.MAX_VALUE - 1) { "Packed status sentinel exceeds ${Int.MAX_VALUE - 1}" }
        return -1 - packed
    }

    @JvmStatic fun decode(protocol: Int): ModuloAdvertisement? {
        // An input of -1 gives packed 0 and is rejected by the next check, and Int.MIN_VALUE is
        // rejected here, so neither decodes.
        if (protocol >= 0 || protocol == Int.MIN_VALUE) return null
        val packed = -(protocol + 1)
        if (packed !in 1 until Int.MAX_VALUE) return null
        // The major, revision and protocol fields are passed in that order.
        return ModuloAdvertisement(packed ushr MAJOR_SHIFT, packed and 0x7F, (packed ushr REVISION_BITS) and 0xFFFFF)
    }

    private const val REVISION_BITS = 7
    private const val MINECRAFT_BITS = 20
    private const val MAJOR_SHIFT = REVISION_BITS + MINECRAFT_BITS
}
