// Stand-in for the game's ClassTreeIdRegistry (not served here): only the members this project uses, state kept for real.
package net.minecraft.util;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

/** Hands out increasing ids per class tree, caching the last id of each class. */
public class ClassTreeIdRegistry {
    private final Object2IntMap<Class<?>> classToLastIdCache = new Object2IntOpenHashMap<>();

    public ClassTreeIdRegistry() {
        classToLastIdCache.defaultReturnValue(-1);
    }

    public int define(Class<?> clazz) {
        int last = lastIdFor(clazz);
        int id = last == -1 ? 0 : last + 1;
        classToLastIdCache.put(clazz, id);
        return id;
    }

    private int lastIdFor(Class<?> clazz) {
        int cached = classToLastIdCache.getInt(clazz);
        if (cached != -1) {
            return cached;
        }
        for (Class<?> parent = clazz.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
            int inherited = classToLastIdCache.getInt(parent);
            if (inherited != -1) {
                return inherited;
            }
        }
        return -1;
    }

    public boolean knows(Class<?> clazz) {
        return classToLastIdCache.containsKey(clazz);
    }
}
