// Stand-in for the game's ServerAddress (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Null, an unclosed bracket or a bad port throws here; the game returns its invalid
     * placeholder address instead.
     */
    public static ServerAddress parseString(String value) {
        String text = value.trim();
        if (text.startsWith("[")) {
            int close = text.indexOf(']');
            String host = text.substring(1, close);
            String rest = text.substring(close + 1);
            return new ServerAddress(host, rest.startsWith(":") ? Integer.parseInt(rest.substring(1)) : 25565);
        }
        int colon = text.lastIndexOf(':');
        if (colon > 0 && text.indexOf(':') == colon) {
            return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
        }
        return new ServerAddress(text, 25565);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
