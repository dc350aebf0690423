// Stand-in for the game's CharacterEvent (not available here): one typed character (a code point).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
