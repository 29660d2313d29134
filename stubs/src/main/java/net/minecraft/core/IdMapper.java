// Stand-in for the game's IdMapper (not served here): only the members this project uses, state kept for real.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

/**
 * Maps values to ids both ways; unlike the game's IdMapper, it implements no IdMap, so cannot be
 * iterated.
 */
public class IdMapper<T> {
    private int nextId;
    private final Reference2IntMap<T> tToId;
    private final List<T> idToT;

    public IdMapper() {
        this(512);
    }

    public IdMapper(int expectedSize) {
        this.idToT = new ArrayList<>(expectedSize);
        this.tToId = new Reference2IntOpenHashMap<>(expectedSize);
        this.tToId.defaultReturnValue(-1);
    }

    public void addMapping(T value, int id) {
        tToId.put(value, id);
        while (idToT.size() <= id) {
            idToT.add(null);
        }
        idToT.set(id, value);
        if (nextId <= id) {
            nextId = id + 1;
        }
    }

    public void add(T value) {
        addMapping(value, nextId);
    }

    public int getId(T value) {
        return tToId.getInt(value);
    }

    public final T byId(int id) {
        return id >= 0 && id < idToT.size() ? idToT.get(id) : null;
    }

    public int size() {
        return tToId.size();
    }
}
