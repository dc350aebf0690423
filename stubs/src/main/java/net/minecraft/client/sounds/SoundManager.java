// Stand-in for the game's SoundManager (not available here): no sound is played here, so it holds
// nothing; it exists so that UI code can pass it along.
package net.minecraft.client.sounds;

public class SoundManager {
}
