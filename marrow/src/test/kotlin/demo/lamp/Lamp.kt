// The game class a client slice patches; the test loads it again through a loader of its own, as
// the game's class loader would hold it.
package demo.lamp

fun glow(level: Int): String = "glow $level"
