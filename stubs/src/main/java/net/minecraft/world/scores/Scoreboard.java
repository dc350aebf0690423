// Stand-in for the game's Scoreboard (not available here): objectives, each holder's score on
// them, and teams.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<Objective, Map<String, int[]>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamOfHolder = new HashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    /** Adds the objective; an existing name is refused. */
    public Objective addObjective(String name, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists");
        Objective objective = new Objective(name, displayName);
        objectives.put(name, objective);
        scores.put(objective, new LinkedHashMap<>());
        return objective;
    }

    /** Null when the holder has no score on the objective. */
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        int[] score = scores.getOrDefault(objective, Map.of()).get(holder.getScoreboardName());
        return score == null ? null : () -> score[0];
    }

    /** The holder's score, created at 0 when missing. */
    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        // An objective not made by this scoreboard's addObjective has no map here, so this throws
        // NullPointerException, while the game's Scoreboard keys scores by holder first and
        // creates the entry instead.
        int[] score = scores.get(objective).computeIfAbsent(holder.getScoreboardName(), k -> new int[1]);
        return new ScoreAccess() {
            @Override
            public int get() {
                return score[0];
            }

            @Override
            public void set(int value) {
                score[0] = value;
            }
        };
    }

    public void resetSinglePlayerScore(ScoreHolder holder, Objective objective) {
        Map<String, int[]> byHolder = scores.get(objective);
        if (byHolder != null) byHolder.remove(holder.getScoreboardName());
    }

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    /** Moves the holder into the team, out of any other. */
    public boolean addPlayerToTeam(String holder, PlayerTeam team) {
        PlayerTeam old = teamOfHolder.put(holder, team);
        if (old != null) old.getPlayers().remove(holder);
        return team.getPlayers().add(holder);
    }
}
