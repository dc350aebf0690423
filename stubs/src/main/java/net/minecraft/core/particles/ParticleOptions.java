// Stand-in for the game's ParticleOptions (the game isn't available here): a particle to show, with
// its settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
