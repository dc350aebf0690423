// Stand-in for the game's PlayerTeam (not available here): a named team of score holders.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public Set<String> getPlayers() {
        return players;
    }

    public void setCollisionRule(CollisionRule rule) {
        collisionRule = rule;
    }
}
