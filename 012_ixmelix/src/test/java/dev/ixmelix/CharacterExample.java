/*
 * Runs a scripted session on TestServer: one player joins, rolls, finalizes a character and uses a
 * class ability, then a second player sends a FINALIZE that reuses a value. Each step sends an
 * action payload and reads back the player's sheet, an int array whose slots are read by fixed
 * index. The calls depend on order: ROLL comes before FINALIZE, and ticks run before the HUD
 * payload is read.
 */
package dev.ixmelix;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A short session on the stand-in host: a player joins, creates a character and rages. */
public final class CharacterExample {
    private CharacterExample() {
    }

    public static void main(String[] args) {
        TestServer host = new TestServer();
        ServerPlayer alex = host.join("Alex");
        // One tick runs before the chat is read, and the first chat message, if there is one, is
        // printed as the data pack warning.
        host.tick(1);
        System.out.println("Data pack check: " + (alex.chatMessages.isEmpty() ? "no warning"
                : alex.chatMessages.get(0).getString()));
        int[] sheet = host.sheet(alex);
        System.out.println("First sheet: rolled=" + sheet[0] + " needs creation=" + sheet[56] + " rerolls left=" + sheet[57]);

        host.send(alex, Net.ActionPayload.ROLL);
        sheet = host.sheet(alex);
        System.out.println("Rolled sets: " + Arrays.toString(Arrays.copyOfRange(sheet, 16, 34)));
        // Set 1, its six values in the order 5 4 3 2 1 0, Barbarian, Human 70 in, Tavern Brawler.
        host.send(alex, Net.ActionPayload.FINALIZE, 1, 5, 4, 3, 2, 1, 0, 3, Race.HUMAN, 70, Background.BRAWLER);
        printSheet("Sheet after FINALIZE", host.sheet(alex));

        host.tick(4);
        System.out.println("HUD: " + Arrays.toString(host.last(alex, Net.HudPayload.class).values()));

        // Resource 0 and the class state are printed before and after the ability, so the two
        // lines show what CLASS_ABILITY 1 changed.
        System.out.println("Rage before: " + Classes.res(alex, 0) + "/" + Classes.resMax(alex, 0)
                + ", class state " + Classes.state(alex));
        host.send(alex, Net.ActionPayload.CLASS_ABILITY, 1);
        System.out.println("Rage after ability 1: " + Classes.res(alex, 0) + "/" + Classes.resMax(alex, 0)
                + ", class state " + Classes.state(alex) + ", overlay \"" + last(alex) + "\"");

        ServerPlayer sam = host.join("Sam");
        host.send(sam, Net.ActionPayload.ROLL);
        // The value order 0 0 1 2 3 4 lists index 0 twice and sends no background, so the printout
        // shows the sheet after a FINALIZE that should have been refused.
        host.send(sam, Net.ActionPayload.FINALIZE, 0, 0, 0, 1, 2, 3, 4, 2, Race.DWARF, 50);
        int[] refused = host.sheet(sam);
        System.out.println("Sam's FINALIZE with a repeated value: rolled=" + refused[0] + " class=" + refused[1]
                + " race=" + refused[112] + " sets still waiting=" + refused[15]);
    }

    private static void printSheet(String title, int[] d) {
        StringBuilder abilities = new StringBuilder();
        // Abilities sit at d[2] to d[7]; the class resources are the four current values at
        // 117–120 and their maximums at 121–124.
        for (int i = 0; i < 6; i++) abilities.append(Sheet.ABILITY[i]).append(' ').append(d[2 + i]).append("  ");
        System.out.println(title + ": class " + ClassData.name(d[1]) + ", " + abilities.toString().trim()
                + ", race " + Race.NAME[d[112]] + " " + d[113] + " in, background " + Background.NAME[d[126]]
                + ", class resources " + Arrays.toString(Arrays.copyOfRange(d, 117, 121))
                + " of " + Arrays.toString(Arrays.copyOfRange(d, 121, 125)));
    }

    /**
     * Returns the newest overlay message, or an empty string when none has been sent.
     */
    private static String last(ServerPlayer player) {
        return player.overlayMessages.isEmpty() ? "" : player.overlayMessages.get(player.overlayMessages.size() - 1).getString();
    }
}
