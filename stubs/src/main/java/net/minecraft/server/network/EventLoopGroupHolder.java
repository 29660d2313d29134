// Stand-in for the game's EventLoopGroupHolder (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.network;

public final class EventLoopGroupHolder {
    private static final EventLoopGroupHolder NIO = new EventLoopGroupHolder("NIO");

    private final String type;

    private EventLoopGroupHolder(String type) {
        this.type = type;
    }

    public static EventLoopGroupHolder remote(boolean nativeTransport) {
        return NIO;
    }

    @Override
    public String toString() {
        return type;
    }
}
