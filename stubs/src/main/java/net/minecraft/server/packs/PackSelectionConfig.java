// Stand-in for the game's PackSelectionConfig (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
