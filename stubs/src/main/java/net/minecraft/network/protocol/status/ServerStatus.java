// Stand-in for the game's ServerStatus (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol.status;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record ServerStatus(Component description, Optional<Version> version) {
    public record Version(String name, int protocol) {
    }
}
