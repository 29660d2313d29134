// Stand-in for DataFixerUpper's Codec (not served here): only the members this project uses, state kept for real.
package com.mojang.serialization;

import java.util.function.Function;

/** Encodes values of A to a plain value tree and back. */
public interface Codec<A> {
    Codec<Dynamic<?>> PASSTHROUGH = Codec.of(value -> value, tree -> (Dynamic<?>) tree);

    Object encodeStart(A value);

    A parse(Object tree);

    static <A> Codec<A> of(Function<A, Object> encoder, Function<Object, A> decoder) {
        return new Codec<>() {
            @Override
            public Object encodeStart(A value) {
                return encoder.apply(value);
            }

            @Override
            public A parse(Object tree) {
                return decoder.apply(tree);
            }
        };
    }
}
