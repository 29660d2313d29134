// Stand-in for the game's ServerNameResolver (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;

public class ServerNameResolver {
    public static final ServerNameResolver DEFAULT = new ServerNameResolver();

    public Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        try {
            return Optional.of(ResolvedServerAddress.from(new InetSocketAddress(InetAddress.getByName(address.getHost()), address.getPort())));
        } catch (UnknownHostException failure) {
            return Optional.empty();
        }
    }
}
