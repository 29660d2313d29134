// Stand-in for the game's TransferState (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

import java.util.Map;

public record TransferState(Map<String, byte[]> cookies) {
}
