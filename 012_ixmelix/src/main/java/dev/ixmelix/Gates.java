/*
 * Runs a two-step naming exchange with the client. tick serves a nonzero gate link found in the
 * player's dnd.gname score: it clears the score, records the link in menuFor and sends a menu
 * built from the dnd:gnames list. apply accepts a reply only for that recorded link. It then finds
 * the gate's Marker near the player and checks ownership. Finally it runs the gate's clear_name or
 * set_name function as that Marker, first staging a new name in dnd:tmp.
 */
package dev.ixmelix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

/** Gate naming: sends the gate-name menu and applies the chosen name, so gates with the
 *  same name lead to each other. */
public final class Gates {
    private Gates() {}

    /** Max gate-name length. */
    public static final int MAX_NAME = 32;

    private static final Identifier GNAMES = Identifier.parse("dnd:gnames"); // L = [{name, link}]
    private static final Identifier TMP = Identifier.parse("dnd:tmp");

    // which gate each player's open menu refers to - the name reply must match, or a
    // crafted packet could rename another gate. Cleared on apply and by forget.
    private static final Map<UUID, Integer> menuFor = new HashMap<>();

    /**
     * Reads a score straight from the scoreboard, treating a missing objective or an unset score
     * as 0.
     */
    private static int score(Scoreboard board, ScoreHolder holder, String objective) {
        Objective obj = board.getObjective(objective);
        if (obj == null) return 0;
        ReadOnlyScoreInfo info = board.getPlayerScoreInfo(holder, obj);
        return info == null ? 0 : info.value();
    }

    private static String nameOf(CompoundTag t) {
        return t.get("name") == null ? "" : t.get("name").asString().orElse("");
    }

    /** Tick hook: serve a pending "open-menu" request with that gate's name plus every other
     *  distinct name in the list, sorted, for the pick-an-existing-name menu. */
    static void tick(ServerPlayer player) {
        // The score doubles as a request flag, where 0 means nothing to serve. It is reset before
        // the canSend check, so a client that can't receive the menu loses the request rather than
        // being retried every tick.
        int link = IxmeLix.score(player, "dnd.gname");
        if (link == 0) return;
        IxmeLix.setScore(player, "dnd.gname", 0);
        if (!ServerPlayNetworking.canSend(player, Net.GateMenuPayload.TYPE)) return;

        ListTag gnames = player.level().getServer().getCommandStorage()
            .get(GNAMES).getListOrEmpty("L");
        String mine = "";
        // Case-insensitive keys merge names that differ only in case under the first spelling seen
        // and sort them that way; Home, home and Attic become Attic, Home.
        TreeMap<String, Integer> others = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < gnames.size(); i++) {
            var t = gnames.getCompoundOrEmpty(i);
            String name = nameOf(t);
            if (name.isEmpty()) continue;
            // The entry whose link equals the requested one supplies the current name, the last
            // such entry winning. The same name on other gates still lands in others.
            if (t.getIntOr("link", 0) == link) mine = name;
            else others.merge(name, 1, Integer::sum);
        }
        List<String> names = new ArrayList<>();
        for (var e : others.entrySet()) names.add(e.getKey());
        // Recorded before sending so the reply can be matched; a later request overwrites it,
        // leaving only the newest menu answerable.
        menuFor.put(player.getUUID(), link);
        ServerPlayNetworking.send(player, new Net.GateMenuPayload(link, mine, names));
    }

    /** The player's reply from the gate menu: give (or clear) their gate's name by running
     *  the gate's name function as its Marker - the gate's owner, or a creative player, only. */
    static void apply(ServerPlayer player, Net.GateNamePayload p) {
        // Removing first means each menu accepts one reply, and a mismatched reply also uses up
        // the pending entry.
        Integer pending = menuFor.remove(player.getUUID());
        if (pending == null || pending != p.link()) return;
        // Section signs are dropped and whitespace stripped before the 32-character cut, so a name
        // of only spaces becomes empty and clears the gate's name.
        String name = p.name().replace("§", "").strip();
        if (name.length() > MAX_NAME) name = name.substring(0, MAX_NAME);
        var carrier = findGate(player, p.link());
        if (carrier == null) {
            player.sendOverlayMessage(Component.literal("⊚ That gate is gone."));
            return;
        }
        Scoreboard board = player.level().getServer().getScoreboard();
        boolean maker = score(board, carrier, "dnd.owner") == IxmeLix.score(player, "dnd.pid");
        if (!maker && !player.isCreative()) {
            player.sendOverlayMessage(Component.literal("⊚ Only the gate's caster can name it."));
            return;
        }
        MinecraftServer server = player.level().getServer();
        if (name.isEmpty()) {
            runAs(server, carrier, "dnd:gate/clear_name");
            return;
        }
        CommandStorage store = server.getCommandStorage();
        CompoundTag tmp = store.get(TMP);
        CompoundTag gname = new CompoundTag();
        gname.putString("name", name);
        tmp.put("gn", gname);
        store.set(TMP, tmp);
        runAs(server, carrier, "dnd:gate/set_name");
        player.sendSystemMessage(Component.literal("⊚ Gate named ")
            .withStyle(s -> s.withColor(0xE8C04A))
            .append(Component.literal(name).withStyle(s -> s.withColor(0xFFFFFF)))
            .append(Component.literal(". Gates with the same name lead to each other.")
            .withStyle(s -> s.withColor(0xAAAAAA))));
    }

    /** The gate Marker with this link within 24 blocks of the player. */
    private static Marker findGate(ServerPlayer player, int link) {
        // The search box is the player's bounding box grown by 24 blocks on every side, and the
        // first tagged Marker with a matching dnd.link score is used.
        Scoreboard board = player.level().getServer().getScoreboard();
        for (Marker m : player.level().getEntitiesOfClass(Marker.class,
                player.getBoundingBox().inflate(24.0))) {
            if (m.entityTags().contains("dnd.gate") && score(board, m, "dnd.link") == link) return m;
        }
        return null;
    }

    /**
     * Runs fn with the Marker as source, at its position and level, with output suppressed; an
     * unknown function id does nothing.
     */
    private static void runAs(MinecraftServer server, Marker m, String fn) {
        server.getFunctions().get(Identifier.parse(fn)).ifPresent(f -> server.getFunctions()
            .execute(f, server.createCommandSourceStack().withEntity(m).withPosition(m.position())
                .withLevel((ServerLevel) m.level()).withSuppressedOutput()));
    }

    static void forget(UUID id) { menuFor.remove(id); }
}
