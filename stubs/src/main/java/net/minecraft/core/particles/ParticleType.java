// Stand-in for the game's ParticleType (not served here): only the members this project uses, state kept for real.
package net.minecraft.core.particles;

public abstract class ParticleType<T> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    public boolean getOverrideLimiter() {
        return overrideLimiter;
    }
}
