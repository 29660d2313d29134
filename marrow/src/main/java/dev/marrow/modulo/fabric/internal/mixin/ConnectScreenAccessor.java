package dev.marrow.modulo.fabric.internal.mixin;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for {@link ConnectScreen}'s {@code aborted} and {@code parent} fields: the flag is
 * read/set to halt the native login pipeline, and the parent screen is handed on to the
 * trust check.
 */
@Mixin(ConnectScreen.class)
public interface ConnectScreenAccessor {

    @Accessor("aborted")
    boolean modulo$aborted();

    /**
     * Setting this to true is what stops the login. The connector mixin still returns the resolved
     * address unchanged.
     */
    @Accessor("aborted")
    void modulo$setAborted(boolean value);

    @Accessor("parent")
    Screen modulo$parent();
}
