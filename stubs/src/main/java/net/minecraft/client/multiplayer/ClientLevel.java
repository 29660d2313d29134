// Stand-in for the game's ClientLevel (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
