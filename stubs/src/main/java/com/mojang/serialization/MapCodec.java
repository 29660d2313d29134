// Stand-in for DataFixerUpper's MapCodec (not served here): only the members this project uses, state kept for real.
package com.mojang.serialization;

import java.util.Map;

/** A codec over the fields of a map; assumeMapUnsafe reads the whole map as one value. */
public interface MapCodec<A> {
    A decode(Map<String, Object> fields);

    void encode(A value, Map<String, Object> fields);

    static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public A decode(Map<String, Object> fields) {
                return codec.parse(fields);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void encode(A value, Map<String, Object> fields) {
                fields.putAll((Map<String, Object>) codec.encodeStart(value));
            }
        };
    }
}
