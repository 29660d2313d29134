// Stand-in for the game's DisconnectionDetails (not served here): only the members this project uses, state kept for real.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public record DisconnectionDetails(Component reason) {
}
