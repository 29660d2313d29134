// Stand-in for the game's SharedConstants (not served here): only the members this project uses, state kept for real.
package net.minecraft;

public class SharedConstants {
    public static boolean CHECK_DATA_FIXER_SCHEMA = true;
}
