// Stand-in for the game's Material (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

public record Material(Identifier texture, boolean translucent) {
}
