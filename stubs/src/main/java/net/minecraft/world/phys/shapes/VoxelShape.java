// Stand-in for the game's VoxelShape (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.phys.shapes;

import java.util.List;

/** A union of boxes in block units (0..1). */
public final class VoxelShape {
    private final List<double[]> boxes;

    VoxelShape(List<double[]> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<double[]> toAabbs() {
        return boxes;
    }
}
