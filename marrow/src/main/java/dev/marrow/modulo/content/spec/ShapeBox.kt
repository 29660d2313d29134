/*
 * Holds a box on a 0..16 grid that is checked at construction.
 */
package dev.marrow.modulo.content.spec

data class ShapeBox(val minX: Int, val minY: Int, val minZ: Int, val maxX: Int, val maxY: Int, val maxZ: Int) {
    init {
        require(minX in 0..16 && minY in 0..16 && minZ in 0..16) { "Shape box minimum is outside 0..16: $this" }
        // Each maximum must be at least its minimum plus one and at most 16. So minX = 16 passes
        // the first check but fails here, since maxX would have to be 17.
        require(minX + 1 <= maxX && maxX < 17 && minY + 1 <= maxY && maxY < 17 && minZ + 1 <= maxZ && maxZ < 17) {
            "Shape box maximum must exceed its minimum within 0..16: $this"
        }
    }
}
