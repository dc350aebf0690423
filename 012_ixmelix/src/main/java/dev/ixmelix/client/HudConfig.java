/*
 * Holds the HUD preferences as static fields that the rest of the client reads directly, and
 * copies them to and from the "hud" object of a JSON file in the Fabric config directory. Call
 * load() once to replace the defaults with saved values, and call save() after a change. Both
 * methods swallow every exception. A failed load keeps whatever fields were assigned before the
 * error, and a failed save leaves the file as it was.
 */
package dev.ixmelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Client-side HUD preferences, persisted to the config dir. */
public final class HudConfig {
    /**
     * Mode codes stored in mode; the file holds the strings "action_bar" and "always" instead of
     * these numbers.
     */
    public static final int MODE_ACTION_BAR = 0;
    public static final int MODE_ALWAYS = 1;

    private HudConfig() {}

    /** Size presets cycled by the button. */
    public static final float[] SCALES = {0.5F, 0.75F, 1.0F, 1.25F, 1.5F};

    /**
     * Read and written across the client without synchronization, so it is only touched from the
     * client thread.
     */
    public static int mode = MODE_ALWAYS;
    public static boolean stacked = false; // false = one line
    public static boolean background = true; // panel behind the HUD
    public static float scale = 1.0F;
    /** Placement as fractions of the screen size. */
    public static float fx = 0.0F;
    /**
     * Both fractions stay within 0..1 because load() clamps them; the drag code in the edit screen
     * also writes them.
     */
    public static float fy = 0.0F;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("dungeons_and_crafting.json");
    }

    /** Loads the HUD block from the config file; keeps defaults on any problem. */
    public static void load() {
        try {
            Path path = file();
            if (!Files.exists(path)) return;
            // An empty file parses to null, which the next check treats as nothing saved.
            JsonObject root = GSON.fromJson(Files.readString(path), JsonObject.class);
            if (root == null || !root.has("hud")) return;
            JsonObject hud = root.getAsJsonObject("hud");
            // Any string other than "action_bar" falls back to always-on, so an unknown value
            // never leaves mode unset.
            if (hud.has("mode")) mode = hud.get("mode").getAsString().equals("action_bar") ? MODE_ACTION_BAR : MODE_ALWAYS;
            if (hud.has("stacked")) stacked = hud.get("stacked").getAsBoolean();
            if (hud.has("background")) background = hud.get("background").getAsBoolean();
            // Scale is clamped to the preset range but not snapped to a preset, so a saved 1.1
            // stays 1.1.
            if (hud.has("scale")) scale = Math.max(0.5F, Math.min(1.5F, hud.get("scale").getAsFloat()));
            if (hud.has("x")) fx = clamp01(hud.get("x").getAsFloat());
            if (hud.has("y")) fy = clamp01(hud.get("y").getAsFloat());
        } catch (Exception ignored) {
        }
    }

    /** Writes the HUD block to the config file. */
    public static void save() {
        try {
            JsonObject hud = new JsonObject();
            hud.addProperty("mode", mode == MODE_ACTION_BAR ? "action_bar" : "always");
            hud.addProperty("stacked", stacked);
            hud.addProperty("background", background);
            hud.addProperty("scale", scale);
            hud.addProperty("x", fx);
            hud.addProperty("y", fy);
            JsonObject root = new JsonObject();
            root.add("hud", hud);
            Files.createDirectories(file().getParent());
            // Writes a root holding only the hud block, so the file holds nothing else after a
            // save.
            Files.writeString(file(), GSON.toJson(root));
        } catch (Exception ignored) {
        }
    }

    public static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
