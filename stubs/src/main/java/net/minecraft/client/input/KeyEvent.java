// Stand-in for the game's KeyEvent (not available here): a key press by key code (see InputConstants),
// scan code and modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
