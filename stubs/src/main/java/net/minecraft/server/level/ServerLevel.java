// Stand-in for the game's ServerLevel (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
}
