/*
 * Provides ready-made Codec objects for strings, numbers, booleans, UUIDs and byte arrays, plus
 * factories that build codecs for lists, enums, optionals, pairs, maps and records of two to five
 * fields out of other codecs. Every codec writes to a BoundedOutput and reads back from a
 * BoundedInput in the same field order, so a composed decode mirrors its encode step by step.
 * Collection codecs write a var-int count first, hold it to 1024 on both sides, and reserve
 * estimated decoded memory on the input before building elements. Returned codecs keep no state
 * between calls.
 */
package dev.marrow.modulo.common

import java.util.LinkedHashMap
import java.util.Optional
import java.util.UUID

object Codecs {
    @JvmField
    val STRING: Codec<String> = object : Codec<String> {
        override fun encode(value: String, output: BoundedOutput) {
            output.writeString(value)
        }

        override fun decode(input: BoundedInput): String = input.readString()
    }

    @JvmField
    val VAR_INT: Codec<Int> = object : Codec<Int> {
        override fun encode(value: Int, output: BoundedOutput) {
            output.writeVarInt(value)
        }

        override fun decode(input: BoundedInput): Int = input.readVarInt()
    }

    @JvmField
    val BOOL: Codec<Boolean> = object : Codec<Boolean> {
        override fun encode(value: Boolean, output: BoundedOutput) {
            output.writeBool(value)
        }

        override fun decode(input: BoundedInput): Boolean = input.readBool()
    }

    @JvmField
    val UUID: Codec<UUID> = object : Codec<UUID> {
        override fun encode(value: UUID, output: BoundedOutput) {
            output.writeLong(value.mostSignificantBits)
            output.writeLong(value.leastSignificantBits)
        }

        // The high half is written first, and Kotlin evaluates constructor arguments left to
        // right, so the first readLong lands in the most significant bits.
        override fun decode(input: BoundedInput): UUID = UUID(input.readLong(), input.readLong())
    }

    @JvmField
    val INT: Codec<Int> = object : Codec<Int> {
        override fun encode(value: Int, output: BoundedOutput) {
            output.writeInt(value)
        }

        override fun decode(input: BoundedInput): Int = input.readInt()
    }

    @JvmField
    val LONG: Codec<Long> = object : Codec<Long> {
        override fun encode(value: Long, output: BoundedOutput) {
            output.writeLong(value)
        }

        override fun decode(input: BoundedInput): Long = input.readLong()
    }

    @JvmField
    val FLOAT: Codec<Float> = object : Codec<Float> {
        override fun encode(value: Float, output: BoundedOutput) {
            // Sent as its IEEE 754 bit pattern through the int path; toBits folds every NaN into
            // one canonical NaN, so NaN payloads are not kept.
            output.writeInt(value.toBits())
        }

        override fun decode(input: BoundedInput): Float = Float.fromBits(input.readInt())
    }

    @JvmField
    val DOUBLE: Codec<Double> = object : Codec<Double> {
        override fun encode(value: Double, output: BoundedOutput) {
            // Same scheme as FLOAT, with the 64-bit pattern going through writeLong.
            output.writeLong(value.toBits())
        }

        override fun decode(input: BoundedInput): Double = Double.fromBits(input.readLong())
    }

    @JvmField
    val BYTE_ARRAY: Codec<ByteArray> = object : Codec<ByteArray> {
        override fun encode(value: ByteArray, output: BoundedOutput) {
            output.writeVarInt(value.size)
            output.writeBytes(value)
        }

        // The length prefix is read with input.remaining as its limit, tying an accepted length to
        // the bytes still left in the input.
        override fun decode(input: BoundedInput): ByteArray = input.readBytes(input.readVarInt(input.remaining))
    }

    @JvmStatic
    fun <T> list(element: Codec<T>): Codec<List<T>> = object : Codec<List<T>> {
        override fun encode(value: List<T>, output: BoundedOutput) {
            // The encoder applies the same 1024 cap that decode passes to readVarInt, and an
            // oversize list throws IllegalArgumentException before any byte is written.
            require(value.size <= MAXIMUM_LIST_ELEMENTS) { "List exceeds $MAXIMUM_LIST_ELEMENTS elements" }
            output.writeVarInt(value.size)
            for (item in value) {
                element.encode(item, output)
            }
        }

        override fun decode(input: BoundedInput): List<T> {
            val count = input.readVarInt(MAXIMUM_LIST_ELEMENTS)
            // Reserves 8 bytes per element before any element is decoded; at the 1024 cap that is
            // 8192 bytes.
            input.reserveDecodedAllocation(count * LIST_ELEMENT_REFERENCE_BYTES)
            // List(count) runs the lambda in index order, so elements come back in the order they
            // were written.
            return List(count) { element.decode(input) }
        }
    }

    @JvmStatic
    fun <E : Enum<E>> enum(type: Class<E>): Codec<E> = object : Codec<E> {
        // Resolved once when the codec is built, so a Class that is not an enum yields null and
        // fails construction rather than the first decode.
        private val constants = type.enumConstants ?: throw IllegalArgumentException("$type is not an enum")

        override fun encode(value: E, output: BoundedOutput) {
            // Only the ordinal goes on the wire, so reordering or inserting constants changes what
            // earlier encoded data decodes to.
            output.writeVarInt(value.ordinal)
        }

        override fun decode(input: BoundedInput): E {
            // The limit is the highest valid ordinal: an enum with three constants passes 2, so
            // ordinals 0 to 2 index constants.
            val ordinal = input.readVarInt(constants.size - 1)
            return constants[ordinal]
        }
    }

    @JvmStatic
    fun <T> optional(element: Codec<T>): Codec<Optional<T>> = object : Codec<Optional<T>> {
        override fun encode(value: Optional<T>, output: BoundedOutput) {
            // A presence flag precedes the value; an empty Optional writes only the false flag.
            output.writeBool(value.isPresent)
            value.ifPresent { element.encode(it, output) }
        }

        override fun decode(input: BoundedInput): Optional<T> {
            return if (input.readBool()) Optional.of(element.decode(input)) else Optional.empty()
        }
    }

    @JvmStatic
    fun <A, B> pair(first: Codec<A>, second: Codec<B>): Codec<Pair<A, B>> = object : Codec<Pair<A, B>> {
        override fun encode(value: Pair<A, B>, output: BoundedOutput) {
            first.encode(value.first, output)
            second.encode(value.second, output)
        }

        override fun decode(input: BoundedInput): Pair<A, B> = Pair(first.decode(input), second.decode(input))
    }

    @JvmStatic
    fun <K, V> map(keyElement: Codec<K>, valueElement: Codec<V>): Codec<Map<K, V>> = object : Codec<Map<K, V>> {
        override fun encode(value: Map<K, V>, output: BoundedOutput) {
            require(value.size <= MAXIMUM_MAP_ENTRIES) { "Map exceeds $MAXIMUM_MAP_ENTRIES entries" }
            output.writeVarInt(value.size)
            for ((key, entryValue) in value) {
                keyElement.encode(key, output)
                valueElement.encode(entryValue, output)
            }
        }

        override fun decode(input: BoundedInput): Map<K, V> {
            val count = input.readVarInt(MAXIMUM_MAP_ENTRIES)
            // Reserves 48 bytes per entry up front, 49152 at the 1024 cap.
            input.reserveDecodedAllocation(count * MAP_ENTRY_OVERHEAD_BYTES)
            // Capacity of twice the count keeps the default 0.75 load factor from resizing: 1024
            // entries give capacity 2048 and a threshold of 1536, while LinkedHashMap keeps
            // entries in wire order.
            val decoded = LinkedHashMap<K, V>(count * 2)
            repeat(count) {
                val key = keyElement.decode(input)
                // The key is decoded before its value, matching encode, and require throws
                // IllegalArgumentException when put reports an earlier value for the same key.
                require(decoded.put(key, valueElement.decode(input)) == null) { "Map repeats a key" }
            }
            return decoded
        }
    }

    @JvmStatic
    fun <T, A, B> composite(
        first: Codec<A>,
        getFirst: (T) -> A,
        second: Codec<B>,
        getSecond: (T) -> B,
        factory: (A, B) -> T,
    ): Codec<T> = object : Codec<T> {
        override fun encode(value: T, output: BoundedOutput) {
            first.encode(getFirst(value), output)
            second.encode(getSecond(value), output)
        }

        // Kotlin evaluates arguments left to right, so factory receives the fields in exactly the
        // order encode wrote them.
        override fun decode(input: BoundedInput): T = factory(first.decode(input), second.decode(input))
    }

    @JvmStatic
    fun <T, A, B, C> composite(
        first: Codec<A>,
        getFirst: (T) -> A,
        second: Codec<B>,
        getSecond: (T) -> B,
        third: Codec<C>,
        getThird: (T) -> C,
        factory: (A, B, C) -> T,
    ): Codec<T> = object : Codec<T> {
        override fun encode(value: T, output: BoundedOutput) {
            first.encode(getFirst(value), output)
            second.encode(getSecond(value), output)
            third.encode(getThird(value), output)
        }

        // Same ordering rule as the two-field form, extended to a third field.
        override fun decode(input: BoundedInput): T =
            factory(first.decode(input), second.decode(input), third.decode(input))
    }

    @JvmStatic
    fun <T, A, B, C, D> composite(
        first: Codec<A>,
        getFirst: (T) -> A,
        second: Codec<B>,
        getSecond: (T) -> B,
        third: Codec<C>,
        getThird: (T) -> C,
        fourth: Codec<D>,
        getFourth: (T) -> D,
        factory: (A, B, C, D) -> T,
    ): Codec<T> = object : Codec<T> {
        override fun encode(value: T, output: BoundedOutput) {
            first.encode(getFirst(value), output)
            second.encode(getSecond(value), output)
            third.encode(getThird(value), output)
            fourth.encode(getFourth(value), output)
        }

        // Same ordering rule, with fields decoded first through fourth.
        override fun decode(input: BoundedInput): T =
            factory(first.decode(input), second.decode(input), third.decode(input), fourth.decode(input))
    }

    @JvmStatic
    fun <T, A, B, C, D, E> composite(
        first: Codec<A>,
        getFirst: (T) -> A,
        second: Codec<B>,
        getSecond: (T) -> B,
        third: Codec<C>,
        getThird: (T) -> C,
        fourth: Codec<D>,
        getFourth: (T) -> D,
        fifth: Codec<E>,
        getFifth: (T) -> E,
        factory: (A, B, C, D, E) -> T,
    ): Codec<T> = object : Codec<T> {
        override fun encode(value: T, output: BoundedOutput) {
            first.encode(getFirst(value), output)
            second.encode(getSecond(value), output)
            third.encode(getThird(value), output)
            fourth.encode(getFourth(value), output)
            fifth.encode(getFifth(value), output)
        }

        // Same ordering rule, with fields decoded first through fifth.
        override fun decode(input: BoundedInput): T =
            factory(
                first.decode(input),
                second.decode(input),
                third.decode(input),
                fourth.decode(input),
                fifth.decode(input),
            )
    }

    // Resource guards for the built-in collection codecs.
    private const val MAXIMUM_LIST_ELEMENTS = 1024
    /**
     * Estimated bytes reserved per decoded list element.
     */
    private const val LIST_ELEMENT_REFERENCE_BYTES = 8
    private const val MAXIMUM_MAP_ENTRIES = 1024
    private const val MAP_ENTRY_OVERHEAD_BYTES = 48
}
