// Stand-in for the game's MappedRegistry (not served here): only the members this project uses, state kept for real.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.mojang.serialization.Lifecycle;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ObjectList<Holder.Reference<T>> byId = new ObjectArrayList<>(256);
    private final Reference2IntMap<T> toId = new Reference2IntOpenHashMap<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceKey<T>, RegistrationInfo> registrationInfos = new IdentityHashMap<>();
    /**
     * Stays the constructor's value here; the game's registry adds each registration's lifecycle
     * into it on every register call.
     */
    private final Lifecycle registryLifecycle;
    private final Map<TagKey<T>, HolderSet.Named<T>> frozenTags = new HashMap<>();
    private TagSet<T> allTags = TagSet.unbound();
    private boolean frozen;
    private Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this(key, lifecycle, false);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle, boolean intrusiveHolders) {
        this.key = key;
        this.registryLifecycle = lifecycle;
        this.toId.defaultReturnValue(-1);
        if (intrusiveHolders) {
            this.unregisteredIntrusiveHolders = new IdentityHashMap<>();
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    private void validateWrite() {
        if (frozen) {
            throw new IllegalStateException("Registry is already frozen");
        }
    }

    private void validateWrite(ResourceKey<T> key) {
        if (frozen) {
            throw new IllegalStateException("Registry is already frozen (trying to add key " + key + ")");
        }
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo registrationInfo) {
        validateWrite(key);
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        if (byLocation.containsKey(key.identifier())) {
            throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        }
        Holder.Reference<T> reference;
        if (unregisteredIntrusiveHolders != null) {
            reference = unregisteredIntrusiveHolders.remove(value);
            if (reference == null) {
                throw new AssertionError("Missing intrusive holder for " + key + ":" + value);
            }
            reference.bindKey(key);
        } else {
            reference = byKey.computeIfAbsent(key, k -> Holder.Reference.createStandAlone(this, k));
        }
        byKey.put(key, reference);
        byLocation.put(key.identifier(), reference);
        byValue.put(value, reference);
        int id = byId.size();
        byId.add(reference);
        toId.put(value, id);
        registrationInfos.put(key, registrationInfo);
        return reference;
    }

    public Holder.Reference<T> createIntrusiveHolder(T value) {
        if (unregisteredIntrusiveHolders == null) {
            throw new IllegalStateException("This registry can't create intrusive holders");
        }
        validateWrite();
        return unregisteredIntrusiveHolders.computeIfAbsent(value, v -> Holder.Reference.createIntrusive(this, v));
    }

    public Registry<T> freeze() {
        if (frozen) {
            return this;
        }
        frozen = true;
        byValue.forEach((value, holder) -> holder.bindValue(value));
        List<Identifier> unbound = byKey.entrySet().stream().filter(e -> !e.getValue().isBound()).map(e -> e.getKey().identifier()).sorted().toList();
        if (!unbound.isEmpty()) {
            throw new IllegalStateException("Unbound values in registry " + key + ": " + unbound);
        }
        if (unregisteredIntrusiveHolders != null) {
            if (!unregisteredIntrusiveHolders.isEmpty()) {
                throw new IllegalStateException("Some intrusive holders were not registered: " + unregisteredIntrusiveHolders.values());
            }
            unregisteredIntrusiveHolders = null;
        }
        if (allTags.isBound()) {
            throw new IllegalStateException("Tags already present before freezing");
        }
        List<Identifier> unboundTags = frozenTags.entrySet().stream().filter(e -> !e.getValue().isBound()).map(e -> e.getKey().location()).sorted().toList();
        if (!unboundTags.isEmpty()) {
            throw new IllegalStateException("Unbound tags in registry " + key + ": " + unboundTags);
        }
        allTags = TagSet.fromMap(frozenTags);
        refreshTagsInHolders();
        return this;
    }

    private HolderSet.Named<T> createTag(TagKey<T> tag) {
        return new HolderSet.Named<>(this, tag);
    }

    public void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        validateWrite();
        tags.forEach((tag, contents) -> frozenTags.computeIfAbsent(tag, this::createTag).bind(contents));
    }

    private void refreshTagsInHolders() {
        Map<Holder.Reference<T>, List<TagKey<T>>> byHolder = new IdentityHashMap<>();
        byKey.values().forEach(holder -> byHolder.put(holder, new ArrayList<>()));
        allTags.forEach((tag, named) -> {
            for (Holder<T> holder : named) {
                byHolder.get((Holder.Reference<T>) holder).add(tag);
            }
        });
        byHolder.forEach(Holder.Reference::bindTags);
    }

    @Override
    public Registry.PendingTags<T> prepareTagReload(TagLoader.LoadResult<T> loadResult) {
        if (!frozen) {
            throw new IllegalStateException("Invalid method used for tag loading");
        }
        Map<TagKey<T>, HolderSet.Named<T>> named = new HashMap<>();
        Map<TagKey<T>, List<Holder<T>>> pending = new HashMap<>();
        loadResult.tags().forEach((tag, contents) -> {
            HolderSet.Named<T> set = frozenTags.get(tag);
            named.put(tag, set != null ? set : createTag(tag));
            pending.put(tag, List.copyOf(contents));
        });
        MappedRegistry<T> registry = this;
        HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return registry.key();
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                return registry.get(key);
            }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return Optional.ofNullable(named.get(tag));
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return registry.listElements();
            }
        };
        return new Registry.PendingTags<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return registry.key();
            }

            @Override
            public HolderLookup.RegistryLookup<T> lookup() {
                return lookup;
            }

            @Override
            public void apply() {
                named.forEach((tag, set) -> set.bind(pending.getOrDefault(tag, List.of())));
                allTags = TagSet.fromMap(named);
                refreshTagsInHolders();
            }

            @Override
            public int size() {
                return pending.size();
            }
        };
    }

    @Override
    public T getValue(Identifier identifier) {
        Holder.Reference<T> reference = byLocation.get(identifier);
        return reference == null ? null : reference.value();
    }

    @Override
    public T getValue(ResourceKey<T> key) {
        Holder.Reference<T> reference = byKey.get(key);
        return reference == null ? null : reference.value();
    }

    @Override
    public boolean containsKey(Identifier identifier) {
        return byLocation.containsKey(identifier);
    }

    @Override
    public boolean containsKey(ResourceKey<T> key) {
        return byKey.containsKey(key);
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        return toId.getInt(value);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public int size() {
        return byKey.size();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return Optional.ofNullable(byKey.get(key));
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return allTags.get(tag);
    }

    @Override
    public Stream<HolderSet.Named<T>> getTags() {
        return allTags.getTags();
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return byId.stream();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }

    interface TagSet<T> {
        static <T> TagSet<T> unbound() {
            return new TagSet<>() {
                @Override
                public boolean isBound() {
                    return false;
                }

                @Override
                public Optional<HolderSet.Named<T>> get(TagKey<T> key) {
                    throw new IllegalStateException("Tags not bound, trying to access " + key);
                }

                @Override
                public void forEach(BiConsumer<? super TagKey<T>, ? super HolderSet.Named<T>> action) {
                    throw new IllegalStateException("Tags not bound");
                }

                @Override
                public Stream<HolderSet.Named<T>> getTags() {
                    throw new IllegalStateException("Tags not bound");
                }
            };
        }

        static <T> TagSet<T> fromMap(Map<TagKey<T>, HolderSet.Named<T>> map) {
            Map<TagKey<T>, HolderSet.Named<T>> tags = Map.copyOf(map);
            return new TagSet<>() {
                @Override
                public boolean isBound() {
                    return true;
                }

                @Override
                public Optional<HolderSet.Named<T>> get(TagKey<T> key) {
                    return Optional.ofNullable(tags.get(key));
                }

                @Override
                public void forEach(BiConsumer<? super TagKey<T>, ? super HolderSet.Named<T>> action) {
                    tags.forEach(action);
                }

                @Override
                public Stream<HolderSet.Named<T>> getTags() {
                    return tags.values().stream();
                }
            };
        }

        boolean isBound();

        Optional<HolderSet.Named<T>> get(TagKey<T> key);

        void forEach(BiConsumer<? super TagKey<T>, ? super HolderSet.Named<T>> action);

        Stream<HolderSet.Named<T>> getTags();
    }
}
