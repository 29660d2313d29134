// Stand-in for the game's SynchedEntityData (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.syncher;

import net.minecraft.util.ClassTreeIdRegistry;

public class SynchedEntityData {
    private static final ClassTreeIdRegistry ID_REGISTRY = new ClassTreeIdRegistry();

    public static int defineId(Class<?> clazz) {
        return ID_REGISTRY.define(clazz);
    }

    public static boolean knows(Class<?> clazz) {
        return ID_REGISTRY.knows(clazz);
    }
}
