// Stand-in for the game's PackSource (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> "pack";
    PackSource BUILT_IN = () -> "built-in";
    PackSource SERVER = () -> "server";

    String describe();

    static PackSource create(java.util.function.UnaryOperator<net.minecraft.network.chat.Component> decorator, boolean shouldAddAutomatically) {
        return new PackSource() {
            @Override
            public String describe() {
                return decorator.apply(net.minecraft.network.chat.Component.literal("pack")).getString();
            }

            @Override
            public boolean shouldAddAutomatically() {
                return shouldAddAutomatically;
            }
        };
    }

    default boolean shouldAddAutomatically() {
        return true;
    }
}
