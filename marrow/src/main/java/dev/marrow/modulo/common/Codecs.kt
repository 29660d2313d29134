/*
 * Converts values to and from bytes through a BoundedOutput and a BoundedInput. Factory functions
 * wrap element codecs into lists, maps, optionals, pairs, enums and composite records, and fixed
 * fields cover primitives, strings, UUIDs and byte arrays. Every composite writes its parts in
 * argument order and reads them back in that same order, so an encoder and its decoder must be
 * built from the same codecs in the same sequence. Collection decoders pass the unread byte count
 * as the bound for their declared size and reserve an estimated allocation before building the
 * result.
 */
package dev.marrow.modulo.common

import java.util.LinkedHashMap
import java.util.Optional
import java.util.UUID

object Codecs {
    /**
     * Per-element cost charged to the input before a decoded list is allocated; a count of 1000
     * reserves 8000 bytes.
     */
    private const val LIST_ELEMENT_REFERENCE_BYTES = 8
    /**
     * Per-entry cost charged before a decoded map is allocated; 100 entries reserve 4800 bytes.
     */
    private const val MAP_ENTRY_OVERHEAD_BYTES = 48

    /**
     * Writes the element count as a varint followed by each element, so an empty list is just the
     * count 0.
     */
    @JvmStatic
    fun <T> list(element: Codec<T>): Codec<List<T>> = object : Codec<List<T>> {
        override fun encode(value: List<T>, output: BoundedOutput) {
            output.writeVarInt(value.size)
            for (item in value) element.encode(item, output)
        }

        override fun decode(input: BoundedInput): List<T> {
            // The bound passed for the count is the number of bytes still unread in the input.
            val count = input.readVarInt(input.remaining)
            // multiplyExact throws ArithmeticException if count times 8 overflows an Int, so the
            // reservation fails before any list is allocated.
            input.reserveDecodedAllocation(Math.multiplyExact(count, LIST_ELEMENT_REFERENCE_BYTES))
            return ArrayList<T>(count).apply {
                repeat(count) { add(element.decode(input)) }
            }
        }
    }

    /** Encodes by declared ordinal. */
    @JvmStatic
    fun <E : Enum<E>> enum_(type: Class<E>): Codec<E> = object : Codec<E> {
        // getEnumConstants returns null for a class that is not an enum, so enum_ throws
        // IllegalArgumentException as soon as it is called with such a type.
        private val constants: Array<E> = requireNotNull(type.enumConstants) {
            "$type is not an enum"
        }

        // Reordering or inserting constants changes what previously encoded ordinals decode to.
        override fun encode(value: E, output: BoundedOutput) = output.writeVarInt(value.ordinal)

        override fun decode(input: BoundedInput): E {
            // With three constants the bound is 2.
            val ordinal = input.readVarInt(constants.lastIndex)
            return constants[ordinal]
        }
    }

    @JvmStatic
    fun <T : Any> optional(element: Codec<T>): Codec<Optional<T>> = object : Codec<Optional<T>> {
        override fun encode(value: Optional<T>, output: BoundedOutput) {
            // The presence flag comes first, and an empty Optional writes nothing after it.
            output.writeBool(value.isPresent)
            value.ifPresent { element.encode(it, output) }
        }

        override fun decode(input: BoundedInput): Optional<T> =
            if (input.readBool()) Optional.of(element.decode(input)) else Optional.empty()
    }

    /**
     * Writes the first component and then the second, with no separator or length between them.
     */
    @JvmStatic
    fun <A, B> pair(first: Codec<A>, second: Codec<B>): Codec<Pair<A, B>> = object : Codec<Pair<A, B>> {
        override fun encode(value: Pair<A, B>, output: BoundedOutput) {
            first.encode(value.first, output)
            second.encode(value.second, output)
        }

        override fun decode(input: BoundedInput): Pair<A, B> =
            first.decode(input) to second.decode(input)
    }

    /** Encodes in iteration order and rejects duplicate decoded keys. */
    @JvmStatic
    fun <K, V> map(keyElement: Codec<K>, valueElement: Codec<V>): Codec<Map<K, V>> =
        object : Codec<Map<K, V>> {
            override fun encode(value: Map<K, V>, output: BoundedOutput) {
                output.writeVarInt(value.size)
                for ((key, item) in value) {
                    keyElement.encode(key, output)
                    valueElement.encode(item, output)
                }
            }

            override fun decode(input: BoundedInput): Map<K, V> {
                val size = input.readVarInt(input.remaining)
                input.reserveDecodedAllocation(Math.multiplyExact(size, MAP_ENTRY_OVERHEAD_BYTES))
                // A capacity of twice the count keeps the default 0.75 load factor from triggering
                // a resize while the map is filled.
                val result = LinkedHashMap<K, V>(size * 2)
                repeat(size) {
                    val key = keyElement.decode(input)
                    // put returns the value it replaced, so a non-null result means the key was
                    // already decoded, and the map is rejected.
                    val previous = result.put(key, valueElement.decode(input))
                    require(previous == null) { "Map repeats a key" }
                }
                return result
            }
        }

    /**
     * Each getter's result is encoded in parameter order, and the factory receives the decoded
     * parts in the same order.
     */
    @JvmStatic
    fun <T, A, B> composite(
        first: Codec<A>, getFirst: (T) -> A,
        second: Codec<B>, getSecond: (T) -> B,
        factory: (A, B) -> T
    ): Codec<T> = object : Codec<T> {
        override fun encode(value: T, output: BoundedOutput) {
            first.encode(getFirst(value), output)
            second.encode(getSecond(value), output)
        }

        // Kotlin evaluates arguments left to right, which makes the decode calls consume the input
        // in the order that encode wrote it.
        override fun decode(input: BoundedInput): T =
            factory(first.decode(input), second.decode(input))
    }

    /**
     * Same layout as the two-part composite, extended to three parts.
     */
    @JvmStatic
    fun <T, A, B, C> composite(
        first: Codec<A>, getFirst: (T) -> A,
        second: Codec<B>, getSecond: (T) -> B,
        third: Codec<C>, getThird: (T) -> C,
        factory: (A, B, C) -> T
    ): Codec<T> = object : Codec<T> {
        override fun encode(value: T, output: BoundedOutput) {
            first.encode(getFirst(value), output)
            second.encode(getSecond(value), output)
            third.encode(getThird(value), output)
        }

        override fun decode(input: BoundedInput): T =
            factory(first.decode(input), second.decode(input), third.decode(input))
    }

    /**
     * Same layout as the two-part composite, extended to four parts.
     */
    @JvmStatic
    fun <T, A, B, C, D> composite(
        first: Codec<A>, getFirst: (T) -> A,
        second: Codec<B>, getSecond: (T) -> B,
        third: Codec<C>, getThird: (T) -> C,
        fourth: Codec<D>, getFourth: (T) -> D,
        factory: (A, B, C, D) -> T
    ): Codec<T> = object : Codec<T> {
        override fun encode(value: T, output: BoundedOutput) {
            first.encode(getFirst(value), output)
            second.encode(getSecond(value), output)
            third.encode(getThird(value), output)
            fourth.encode(getFourth(value), output)
        }

        override fun decode(input: BoundedInput): T =
            factory(
                first.decode(input),
                second.decode(input),
                third.decode(input),
                fourth.decode(input)
            )
    }

    /**
     * Same layout as the two-part composite, extended to five parts.
     */
    @JvmStatic
    fun <T, A, B, C, D, E> composite(
        first: Codec<A>, getFirst: (T) -> A,
        second: Codec<B>, getSecond: (T) -> B,
        third: Codec<C>, getThird: (T) -> C,
        fourth: Codec<D>, getFourth: (T) -> D,
        fifth: Codec<E>, getFifth: (T) -> E,
        factory: (A, B, C, D, E) -> T
    ): Codec<T> = object : Codec<T> {
        override fun encode(value: T, output: BoundedOutput) {
            first.encode(getFirst(value), output)
            second.encode(getSecond(value), output)
            third.encode(getThird(value), output)
            fourth.encode(getFourth(value), output)
            fifth.encode(getFifth(value), output)
        }

        override fun decode(input: BoundedInput): T =
            factory(
                first.decode(input),
                second.decode(input),
                third.decode(input),
                fourth.decode(input),
                fifth.decode(input)
            )
    }

    @JvmField
    val STRING: Codec<String> = object : Codec<String> {
        override fun encode(value: String, output: BoundedOutput) = output.writeString(value)
        override fun decode(input: BoundedInput): String = input.readString()
    }

    @JvmField
    val VAR_INT: Codec<Int> = object : Codec<Int> {
        override fun encode(value: Int, output: BoundedOutput) = output.writeVarInt(value)
        override fun decode(input: BoundedInput): Int = input.readVarInt()
    }

    @JvmField
    val BOOL: Codec<Boolean> = object : Codec<Boolean> {
        override fun encode(value: Boolean, output: BoundedOutput) = output.writeBool(value)
        override fun decode(input: BoundedInput): Boolean = input.readBool()
    }

    @JvmField
    val UUID: Codec<UUID> = object : Codec<UUID> {
        override fun encode(value: UUID, output: BoundedOutput) {
            output.writeLong(value.mostSignificantBits)
            output.writeLong(value.leastSignificantBits)
        }

        override fun decode(input: BoundedInput): UUID =
            UUID(input.readLong(), input.readLong())
    }

    @JvmField
    val INT: Codec<Int> = object : Codec<Int> {
        override fun encode(value: Int, output: BoundedOutput) = output.writeInt(value)
        override fun decode(input: BoundedInput): Int = input.readInt()
    }

    @JvmField
    val LONG: Codec<Long> = object : Codec<Long> {
        override fun encode(value: Long, output: BoundedOutput) = output.writeLong(value)
        override fun decode(input: BoundedInput): Long = input.readLong()
    }

    @JvmField
    val FLOAT: Codec<Float> = object : Codec<Float> {
        // toRawBits keeps the exact NaN bit pattern, so a value round-trips bit for bit.
        override fun encode(value: Float, output: BoundedOutput) =
            output.writeInt(value.toRawBits())

        override fun decode(input: BoundedInput): Float = Float.fromBits(input.readInt())
    }

    @JvmField
    val DOUBLE: Codec<Double> = object : Codec<Double> {
        // Raw bits are written as a long, so NaN payloads and negative zero survive the round
        // trip.
        override fun encode(value: Double, output: BoundedOutput) =
            output.writeLong(value.toRawBits())

        override fun decode(input: BoundedInput): Double = Double.fromBits(input.readLong())
    }

    @JvmField
    val BYTE_ARRAY: Codec<ByteArray> = object : Codec<ByteArray> {
        // Length prefix as a varint, then the bytes themselves. On decode the length is bounded by
        // the unread byte count.
        override fun encode(value: ByteArray, output: BoundedOutput) {
            output.writeVarInt(value.size)
            output.writeBytes(value)
        }

        override fun decode(input: BoundedInput): ByteArray =
            input.readBytes(input.readVarInt(input.remaining))
    }
}
