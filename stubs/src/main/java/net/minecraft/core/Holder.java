// Stand-in for the game's Holder (not served here): only the members this project uses, state kept for real.
package net.minecraft.core;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    Stream<TagKey<T>> tags();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return Stream.of();
        }
    }

    class Reference<T> implements Holder<T> {
        private final HolderOwner<T> owner;
        private Set<TagKey<T>> tags;
        private final Type type;
        private ResourceKey<T> key;
        private T value;
        private DataComponentMap components;

        protected Reference(Type type, HolderOwner<T> owner, ResourceKey<T> key, T value) {
            this.type = type;
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) {
            return new Reference<>(Type.STAND_ALONE, owner, key, null);
        }

        public static <T> Reference<T> createIntrusive(HolderOwner<T> owner, T value) {
            return new Reference<>(Type.INTRUSIVE, owner, null, value);
        }

        public ResourceKey<T> key() {
            if (key == null) {
                throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            }
            return key;
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            }
            return value;
        }

        public boolean isBound() {
            return key != null && value != null;
        }

        /**
         * An unbound tag set gives false here, whereas the game's Reference throws
         * IllegalStateException for it, just as tags() below does.
         */
        @Override
        public boolean is(TagKey<T> tag) {
            return tags != null && tags.contains(tag);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            if (tags == null) {
                throw new IllegalStateException("Tags not bound");
            }
            return tags.stream();
        }

        void bindKey(ResourceKey<T> key) {
            if (this.key != null && key != this.key) {
                throw new IllegalStateException("Can't change holder key: existing=" + this.key + ", new=" + key);
            }
            this.key = key;
        }

        protected void bindValue(T value) {
            if (type == Type.INTRUSIVE && this.value != value) {
                throw new IllegalStateException("Can't change holder " + key + " value: existing=" + this.value + ", new=" + value);
            }
            this.value = value;
        }

        void bindTags(Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        public boolean areComponentsBound() {
            return components != null;
        }

        public void bindComponents(DataComponentMap components) {
            this.components = Objects.requireNonNull(components);
        }

        public DataComponentMap components() {
            if (components == null) {
                throw new IllegalStateException("Components not bound yet");
            }
            return components;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }

        protected enum Type {
            STAND_ALONE,
            INTRUSIVE
        }
    }
}
