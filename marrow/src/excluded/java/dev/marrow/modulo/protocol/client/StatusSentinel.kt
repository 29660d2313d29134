package dev.marrow.modulo.protocol.client

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Encodes and decodes the modulo **status sentinel**: the compact identity a
 * server carries in the status-response `protocol` field so a SyncModulo-capable
 * client knows the exact wire version before opening any SyncModulo connection.
 *
 * ## Encoding
 *
 * Vanilla protocol numbers are always positive, so the sentinel is always negative.
 * Plain `-1` is never produced: [encode] throws for any packed value that would
 * collide with it.
 *
 * ## Bit-packing
 *
 * A single signed 32-bit integer carries all three fields:
 *
 * ```
 *   bits  0–6   wire_revision        7 bits: 0–127
 *   bits  7–26  minecraft_protocol  20 bits: 0–1_048_575
 *   bits 27–30  wire_major           4 bits: 0–15    (bit 31 = sign, must stay 0)
 * ```
 *
 * The packed 31 bits are then mapped into the negative range:
 *
 * ```
 *   status_int = −1 − packed
 * ```
 *
 * For `{0, 4, 776}`: packed = `(0 shl 27) or (776 shl 7) or 4` = 99332 →
 * status_int = `-99333`.
 *
 * A future-version sentinel decodes to the correct [ModuloAdvertisement] even if
 * the negative value does not match [CURRENT] exactly; [decode] only enforces
 * structural validity, not equality with the current value.
 */
object StatusSentinel {

  // ── Bit-field geometry ────────────────────────────────────────────────────────

  private const val REVISION_BITS = 7
  /**
   * The 7 + 20 + 4 field bits fill bits 0–30, leaving bit 31 clear so packed stays non-negative.
   */
  private const val MINECRAFT_BITS = 20
  // bit 31 reserved as sign; 4 bits remain for wire_major at shift 27
  private const val MAJOR_SHIFT = REVISION_BITS + MINECRAFT_BITS // = 27

  const val WIRE_REVISION_MAX = (1 shl REVISION_BITS) - 1           // 127
  const val MINECRAFT_PROTOCOL_MAX = (1 shl MINECRAFT_BITS) - 1     // 1_048_575
  /**
   * 31 - 27 = 4 bits, so the largest wire_major is 15 and bit 31 is never set.
   */
  const val WIRE_MAJOR_MAX = (1 shl (31 - MAJOR_SHIFT)) - 1         // 15

  // ── Canonical sentinel ────────────────────────────────────────────────────────

  /**
   * The SyncModulo status sentinel for wire_major=0, wire_revision=4,
   * minecraft_protocol=776.
   *
   * Computed as `(minecraftProtocol << REVISION_BITS) | wireRevision` = 99_332,
   * then mapped: `-1 - 99_332` = `-99_333`.
   */
  @JvmField
  val CURRENT: Int = encode(wireMajor = 0, wireRevision = 4, minecraftProtocol = 776)

  // ── Encoding ──────────────────────────────────────────────────────────────────

  /**
   * Encodes [wireMajor], [wireRevision], and [minecraftProtocol] into the
   * negative status-sentinel integer.
   *
   * Formula:
   * ```
   *   packed     = (wireMajor shl 27) or (minecraftProtocol shl 7) or wireRevision
   *   status_int = -1 - packed
   * ```
   *
   * @param wireMajor         0–[WIRE_MAJOR_MAX] (15).
   * @param wireRevision      0–[WIRE_REVISION_MAX] (127).
   * @param minecraftProtocol 0–[MINECRAFT_PROTOCOL_MAX] (1 048 575).
   * @return The negative [Int] sentinel for the `protocol` field of the server
   *         status response.
   * @throws IllegalArgumentException if any field is out of range, or if the
   *         packed value is 0 or `Int.MAX_VALUE`.
   */
  @JvmStatic
  fun encode(wireMajor: Int, wireRevision: Int, minecraftProtocol: Int): Int {
    // These range checks must come before packing, or an oversized field would spill into its
    // neighbour's bits or the sign bit.
    require(wireMajor in 0..WIRE_MAJOR_MAX) { "wireMajor must be in 0..$WIRE_MAJOR_MAX" }
    require(wireRevision in 0..WIRE_REVISION_MAX) { "wireRevision must be in 0..$WIRE_REVISION_MAX" }
    require(minecraftProtocol in 0..MINECRAFT_PROTOCOL_MAX) { "minecraftProtocol must be in 0..$MINECRAFT_PROTOCOL_MAX" }

    // The fields occupy separate bits, so `or` equals addition here. Packed is 0 only when all
    // three fields are 0.
    val packed = (wireMajor shl MAJOR_SHIFT) or (minecraftProtocol shl REVISION_BITS) or wireRevision

    // The sentinel is negative by definition: status_int = -1 - packed.
    // packed must be >= 1 so status_int <= -2.
    // packed must be <= 0x7FFF_FFFE so status_int stays above Int.MIN_VALUE.
    require(packed >= 1) {
      "Packed status sentinel must be at least 1; -1 is not a usable modulo advertisement"
    }
    // This fails for only one input: all three fields at their maxima, which packs to exactly
    // 0x7FFF_FFFF.
    require(packed <= Int.MAX_VALUE - 1) {
      "Packed status sentinel exceeds 2147483646"
    }

    // Packed 1 gives -2, and packed 2_147_483_646 gives -2_147_483_647, so results never overflow
    // and never reach -1 or Int.MIN_VALUE.
    return -1 - packed
  }

  // ── Decoding / discovery ───────────────────────────────────────────────────────

  /**
   * Decodes a status `protocol` field into a [ModuloAdvertisement], or returns
   * `null` if [protocol] is not a SyncModulo sentinel.
   *
   * Rules:
   * - Non-negative → `null`. Positive `protocol` means plain vanilla; plain `-1`
   *   is a version mismatch. Neither is a modulo advertisement.
   * - Negative → reverse the formula; a packed value outside `1..Int.MAX_VALUE - 1`
   *   is not a sentinel and `null` is returned.
   * - [Int.MIN_VALUE] has no possible source (packed would need to be
   *   2 147 483 647); `null` is returned.
   *
   * A future-version value decodes to a valid [ModuloAdvertisement] even if it
   * differs from [CURRENT]; checking the fields is left to the caller.
   */
  @JvmStatic
  fun decode(protocol: Int): ModuloAdvertisement? {
    // Only strictly negative values other than -1 and Int.MIN_VALUE are modulo sentinels.
    if (protocol >= 0 || protocol == Int.MIN_VALUE) return null

    // packed = -(protocol + 1) = -protocol - 1
    val packed = -(protocol + 1)
    // packed must be in [1, Int.MAX_VALUE - 1] to reach a valid negative value
    if (packed < 1 || packed == Int.MAX_VALUE) return null

    // The masks split packed back along the same boundaries encode used, so each field lands
    // within its encode range.
    val wireRevision = packed and WIRE_REVISION_MAX
    val minecraftProtocol = (packed ushr REVISION_BITS) and MINECRAFT_PROTOCOL_MAX
    // No mask is needed: packed is non-negative and below 2^31, so shifting right by 27 leaves at
    // most 15.
    val wireMajor = packed ushr MAJOR_SHIFT

    // Fields decoded from a packed value in 1..Int.MAX_VALUE - 1 pass encode's checks, and
    // re-encoding them yields the same protocol value.
    return ModuloAdvertisement(
      wireMajor = wireMajor,
      wireRevision = wireRevision,
      minecraftProtocol = minecraftProtocol,
    )
  }
}
