// Stand-in for the game's DataComponentType (not served here): only the members this project uses, state kept for real.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public interface DataComponentType<T> {
    Codec<T> codec();

    default boolean isTransient() {
        return codec() == null;
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /**
         * Builds even when no codec was set, giving a transient type, where the game's builder
         * throws instead.
         */
        public DataComponentType<T> build() {
            Codec<T> built = codec;
            return new DataComponentType<>() {
                @Override
                public Codec<T> codec() {
                    return built;
                }

                @Override
                public String toString() {
                    return "DataComponentType[" + built + "]";
                }
            };
        }
    }
}
