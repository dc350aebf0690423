// Stand-in for the game's EntityAnchorArgument (not available here).
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    /** Which point of an entity a look or facing command aims from. */
    public enum Anchor {
        EYES;
    }
}
