// Stand-in for the game's HolderSet (not served here): only the members this project uses, state kept for real.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    /**
     * Gives an already bound empty set that iterates and sizes as zero; the game's version throws
     * UnsupportedOperationException when its contents are read.
     */
    static <T> Named<T> emptyNamed(HolderOwner<T> owner, TagKey<T> key) {
        Named<T> named = new Named<>(owner, key);
        named.bind(List.of());
        return named;
    }

    class Named<T> implements HolderSet<T> {
        private final HolderOwner<T> owner;
        private final TagKey<T> key;
        private List<Holder<T>> contents;

        Named(HolderOwner<T> owner, TagKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        void bind(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() {
            return key;
        }

        public boolean isBound() {
            return contents != null;
        }

        private List<Holder<T>> contents() {
            if (contents == null) {
                throw new IllegalStateException("Trying to access unbound tag '" + key + "' from registry " + owner);
            }
            return contents;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents().stream();
        }

        @Override
        public int size() {
            return contents().size();
        }

        @Override
        public java.util.Iterator<Holder<T>> iterator() {
            return contents().iterator();
        }

        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
