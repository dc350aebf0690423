/*
 * Turns a 50-slot int array synced from the server into a styled status panel and paints it each
 * frame. lines() reads fixed indices of the array and builds the rows, size() measures them
 * unscaled, and position() places the scaled panel using the fractions stored in HudConfig. draw()
 * paints the result under the pose's translate and scale. extract() chains these calls when the
 * panel is enabled, and fractions() inverts position() so a pixel corner can be stored back. hud
 * and haveHud are shared static state written outside this class.
 */
package dev.ixmelix.client;

import dev.ixmelix.HudData;
import dev.ixmelix.ClassData;
import dev.ixmelix.SpellData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Status readout in a corner of the screen, built from the small int[] payload the server syncs.
 */
public final class StatusHud {
    private StatusHud() {}

    /** Latest synced data; haveHud is set once any has arrived. */
    public static int[] hud = new int[HudData.SIZE];
    /**
     * Until this flag is set, extract draws nothing, even though hud is already allocated.
     */
    public static boolean haveHud = false;

    /**
     * Indexed by slot tier 1 to 9 in the slot loop, so entry 0 is never shown there.
     */
    private static final String[] ROMAN = {"", "\u2160", "\u2161", "\u2162", "\u2163", "\u2164",
            "\u2165", "\u2166", "\u2167", "\u2168"};
    /**
     * Indexed by the 3-bit strike field of d[46]; 0 means no strike, and 7 is skipped because it
     * is past the end of this array.
     */
    private static final String[] ROGUE_STRIKES = {"", "Poison", "Trip", "Withdraw", "Daze",
            "Knock Out", "Obscure"};

    private static final int GRAY = 0xAAAAAA;
    private static final int DARK_GRAY = 0x555555;
    private static final int AQUA = 0x55FFFF;
    private static final int DARK_AQUA = 0x00AAAA;
    /**
     * MARGIN insets the panel from the screen edges, LINE_H is the row pitch and PAD is the inner
     * padding, all in unscaled pixels.
     */
    private static final int MARGIN = 4;
    private static final int LINE_H = 10;
    private static final int PAD = 3;

    private static MutableComponent seg(String s, int rgb) {
        return Component.literal(s).withStyle(st -> st.withColor(rgb));
    }

    /** Bold segment for emphasis. */
    private static MutableComponent bold(String s, int rgb) {
        return Component.literal(s).withStyle(st -> st.withColor(rgb).withBold(true));
    }

    /** Dimmed (2/3) colour. */
    private static int dim(int rgb) {
        // Each channel is scaled by integer 2/3, which truncates; for 0xFF8A6A that gives 170, 92
        // and 70, so 0xAA5C46.
        int r = ((rgb >> 16) & 0xFF) * 2 / 3, g = ((rgb >> 8) & 0xFF) * 2 / 3, b = (rgb & 0xFF) * 2 / 3;
        return (r << 16) | (g << 8) | b;
    }

    /** X/Y readout: current in its colour, a dark slash, max in its own colour. */
    private static MutableComponent count(int cur, int max, int rgb, int maxRgb) {
        return Component.empty().append(seg(Integer.toString(cur), rgb))
                .append(seg("/", DARK_GRAY)).append(seg(Integer.toString(max), maxRgb));
    }

    /** A sample snapshot for the editor's live preview. */
    public static int[] sample() {
        int[] d = new int[HudData.SIZE];
        d[HudData.ROLLED] = 1;
        d[HudData.CLASS] = 1;
        d[HudData.LEVEL] = 5;
        d[HudData.XP] = 0;
        d[HudData.NEXT] = 700;
        d[HudData.MAXLVL] = 3;
        d[HudData.RECOVER] = 19;
        int[] used = {4, 3, 1};
        int[] tot = {4, 3, 2};
        for (int i = 0; i < 3; i++) {
            d[HudData.SLOT + i] = used[i];
            d[HudData.SLOT_MAX + i] = tot[i];
        }
        return d;
    }

    /** Shown once the server flipped the visible bit and there's a class to show. */
    public static boolean showable(int[] d) {
        // Requires exactly 1 in the flag slot, so a zero-filled array is never shown.
        return d[HudData.ROLLED] == 1 && d[HudData.CLASS] != 0;
    }

    /** The HUD rows, top to bottom. */
    public static List<Component> lines(int[] d, boolean stacked) {
        List<Component> rows = new ArrayList<>();
        // The clamped id, not the raw d[1], indexes every ClassData table below.
        int cid = ClassData.clamp(d[HudData.CLASS]);
        boolean werewolf = cid == 2; // class 2 has its own Uses pools
        // Class header — glyph in the class colour, level and XP.
        MutableComponent header = Component.empty()
                .append(seg(ClassData.GLYPH[cid] + " ", ClassData.COLOR[cid]))
                .append(seg("Lv ", GRAY)).append(bold(Integer.toString(d[HudData.LEVEL]), 0xFFD86B))
                .append(seg("   XP ", GRAY));
        // At level 20 and above the XP pair d[3]/d[4] is replaced by MAX.
        if (d[HudData.LEVEL] >= 20) {
            header.append(seg("MAX", 0x7FD1A8));
        } else {
            header.append(seg(Integer.toString(d[HudData.XP]), 0x7FD1A8))
                    .append(seg("/", DARK_GRAY)).append(seg(Integer.toString(d[HudData.NEXT]), 0x4E8F6E));
        }
        // Enchanting levels.
        LocalPlayer lp = Minecraft.getInstance().player;
        // This reads the vanilla experience level of the local player; with no player the fixed 12
        // is shown so the row still builds.
        header.append(seg("   Ench ", GRAY)).append(seg(Integer.toString(lp != null ? lp.experienceLevel : 12), 0x80FF20));
        // Side segments — each gets its own line when stacked.
        List<MutableComponent> segs = new ArrayList<>();
        // The first pair d[7]/d[8] is always shown, while d[9]/d[10] and d[29]/d[30] appear only
        // when their max is positive. d[31] == 1 adds Inspired, and a negative d[32] hides the
        // timer, while 0 still shows "0s".
        if (werewolf) {
            MutableComponent usesRow = Component.empty().append(seg("Uses", GRAY))
                    .append(seg("  \u271a ", 0xFF8A6A)).append(
                            count(d[HudData.SW], d[HudData.SW_MAX], 0xFF8A6A, 0xB05A44));
            if (d[HudData.AS_MAX] > 0)
                usesRow.append(seg("  \u26a1 ", 0xFFB347))
                        .append(count(d[HudData.AS], d[HudData.AS_MAX], 0xFFB347, 0xB07A30));
            if (d[HudData.INDOM_MAX] > 0)
                usesRow.append(seg("  \u26e8 ", 0x8FC8FF))
                        .append(count(d[HudData.INDOM], d[HudData.INDOM_MAX], 0x8FC8FF, 0x4F7FA8));
            segs.add(usesRow);
            if (d[HudData.HINSP] == 1) segs.add(seg("\u2727 Inspired", 0xFFE08A));
            if (d[HudData.FREST] >= 0) segs.add(Component.empty()
                    .append(seg("\u27f3 ", 0xFFB347)).append(seg(Integer.toString(d[HudData.FREST]), 0xFFE0B8))
                    .append(seg("s", 0x8F8FA8)));
        }
        // Class resources, each with its own glyph and colour; the max is dimmed.
        MutableComponent res = null;
        // There are up to four resources, each with its current value in d[38+ri] and its max in
        // d[42+ri]; for example ri = 2 reads d[40]/d[44]. A resource with a max of 0 or less is
        // skipped. The "Uses" label is added only before the first resource that is shown.
        for (int ri = 0; ri < 4; ri++) {
            if (d[HudData.CRES_MAX + ri] <= 0) continue;
            String glyph = ClassData.resGlyph(cid, d[HudData.SUB], ri);
            int glyphColor = ClassData.resColor(cid, d[HudData.SUB], ri);
            if (res == null) res = Component.empty().append(seg("Uses", GRAY));
            res.append(seg("  " + glyph + " ", glyphColor))
                    .append(count(d[HudData.CRES + ri], d[HudData.CRES_MAX + ri], glyphColor, dim(glyphColor)));
        }
        if (res != null) segs.add(res);
        // Rogue line — Sneak Attack ready flag, readied Cunning Strike, aimed flag.
        if (cid == 4) {
            // d[46] packs flags: bit 0 marks a readied stance, bits 1 to 3 hold the class-8
            // option, bit 2 the rogue aimed flag, bit 4 sneak attack ready and bits 5 to 7 the
            // strike. For example 0x34 gives ready, strike 1 and aimed.
            int flags = d[HudData.CSTATE];
            // The label is always shown; only its colour shows whether the ready bit is set.
            MutableComponent rogueRow = Component.empty().append((flags >> 4 & 1) == 1 ? seg("\u263d Sneak Attack", 0xC9D6E8) : seg("\u263d Sneak Attack", 0x5A6470));
            int strike = flags >> 5 & 7;
            if (strike > 0 && strike < ROGUE_STRIKES.length)
                rogueRow.append(seg("  " + ROGUE_STRIKES[strike], 0x8FA3B8));
            if ((flags >> 2 & 1) == 1) rogueRow.append(seg("  \u25ce aimed", 0xFFE08A));
            segs.add(rogueRow);
        }
        // Readied class option.
        if (cid == 8) {
            // The option is 1-based and is shown only up to optCount. Its name is cut at the first
            // " (", so "A (B)" shows as "A".
            int opt = d[HudData.CSTATE] >> 1 & 7;
            if (opt > 0 && opt <= ClassData.optCount(cid)) {
                String optName = ClassData.OPT_NAME[cid][opt - 1].split(" \\(")[0];
                segs.add(seg("\u2737 " + optName, 0xFF8AE0));
            }
        }
        // Readied stance + elapsed duration.
        if ((d[HudData.CSTATE] & 1) != 0 && d[HudData.CTIMER] > 0) {
            // Needs stance bit 0 and a positive number of seconds; 125 seconds formats as "2:05".
            int sec = d[HudData.CTIMER];
            segs.add(Component.empty().append(bold(ClassData.GLYPH[cid] + " " + ClassData.stanceName(cid) + " ", ClassData.COLOR[cid]))
                    .append(seg((sec / 60) + ":" + String.format("%02d", sec % 60), 0xFFE0B8)));
        }
        // By precedence this reads as (not werewolf and a caster) or (class 4 with at least one
        // tier), so class 4 shows slots only when it has tiers.
        if (!werewolf && ClassData.caster(cid) || cid == 4 && d[HudData.MAXLVL] > 0) {
            // Clamping to 0 to 9 keeps ROMAN[i] and the reads of d[11..19] and d[20..28] in range.
            int slots = Math.max(0, Math.min(9, d[HudData.MAXLVL]));
            // Slot tiers, wrapping to five per row when stacked and nine per row inline.
            int perLine = stacked ? 5 : 9;
            for (int start = 1; start <= slots; start += perLine) {
                MutableComponent slotsSeg = Component.empty();
                if (start == 1) {
                    slotsSeg.append(seg("Slots", GRAY));
                }
                for (int i = start; i <= Math.min(slots, start + perLine - 1); i++) {
                    slotsSeg.append(seg("  " + ROMAN[i] + " ", 0xB9A7E8))
                            .append(seg(Integer.toString(d[HudData.SLOT + i - 1]), AQUA))
                            .append(seg("/", DARK_GRAY))
                            .append(seg(Integer.toString(d[HudData.SLOT_MAX + i - 1]), DARK_AQUA));
                }
                segs.add(slotsSeg);
            }
            // A negative d[6] hides the cooldown.
            if (d[HudData.RECOVER] >= 0) {
                segs.add(Component.empty().append(seg("\u27f3 ", 0xC77DFF))
                        .append(seg(Integer.toString(d[HudData.RECOVER]), 0xE6DAFF)).append(seg("s", 0x8F8FA8)));
            }
        }
        // Readied spells (0 = none, else SpellData index + 1).
        int concen = d[HudData.CONC] - 1;
        // A raw value of 0 becomes -1 and fails this check, and out-of-range indices are ignored
        // rather than thrown.
        if (concen >= 0 && concen < SpellData.count())
            segs.add(Component.empty().append(seg("\u25ce ", 0x9FE8F8)).append(seg(SpellData.NAME[concen], 0xD8F4FA)));
        int quick = d[HudData.RIDER] - 1;
        // A quick spell equal to the concentration spell is skipped so one name is not listed
        // twice.
        if (quick >= 0 && quick < SpellData.count() && quick != concen)
            segs.add(Component.empty().append(seg("\u27b6 ", 0xFFE08A)).append(seg(SpellData.NAME[quick], 0xFFF2C8)));
        // Racial ability readout with its optional timer.
        int race = d[HudData.RACE];
        // The row shows when either the max d[36] or the timer d[37] is positive; race 3 selects
        // the other icon.
        if (d[HudData.RUSES_MAX] > 0 || d[HudData.RTIMER] > 0) {
            String icon = race == 3 ? "\u2b06 " : "\u26cf ";
            MutableComponent readout = Component.empty().append(seg(icon, 0xD8B47A))
                    .append(count(d[HudData.RUSES], d[HudData.RUSES_MAX], 0xE8C890, 0x8F7A55));
            int sec = d[HudData.RTIMER];
            if (sec > 0) {
                readout.append(seg("  " + (sec / 60) + ":" + String.format("%02d", sec % 60), 0xFFE0B8));
            }
            segs.add(readout);
        }
        // Inline = every segment on the header line; stacked = each on its own line below.
        if (stacked) {
            rows.add(header);
            rows.addAll(segs);
        } else {
            // Inline mode joins every segment onto the header with a three-space gap, so the list
            // holds a single row.
            for (MutableComponent s : segs) header.append(seg("   ", GRAY)).append(s);
            rows.add(header);
        }
        return rows;
    }

    public static int[] size(Font font, List<Component> rows) {
        int contentW = 0;
        // Width is the widest row plus padding on both sides. Height for 3 rows is 30 + 6 - 2 =
        // 34.
        for (Component line : rows) contentW = Math.max(contentW, font.width(line));
        return new int[]{contentW + PAD * 2, rows.size() * LINE_H + PAD * 2 - 2};
    }

    /** Top-left corner from the stored fractions, inset by MARGIN and clamped on-screen. */
    public static int[] position(int screenW, int screenH, int w, int h) {
        // A fraction of 0 sits at MARGIN and 1 sits at the far edge; free space is floored at 0,
        // so a panel too wide for the screen stays at MARGIN. With screenW 400, w 100 and fx 0.5,
        // x = 4 + 146 = 150.
        int x = MARGIN + Math.round(HudConfig.fx * Math.max(0, screenW - MARGIN * 2 - w));
        int y = MARGIN + Math.round(HudConfig.fy * Math.max(0, screenH - MARGIN * 2 - h));
        return new int[]{x, y};
    }

    /** Fractions back from a pixel top-left corner. */
    public static float[] fractions(int screenW, int screenH, int w, int h, double px, double py) {
        // This inverts position(), so x = 150 on the same screen gives 146 / 292 = 0.5. When there
        // is no free space the fraction is 0, and the result is clamped to 0..1.
        float fx = screenW - MARGIN * 2 - w <= 0 ? 0f : (float) ((px - MARGIN) / (screenW - MARGIN * 2 - w));
        float fy = screenH - MARGIN * 2 - h <= 0 ? 0f : (float) ((py - MARGIN) / (screenH - MARGIN * 2 - h));
        return new float[]{HudConfig.clamp01(fx), HudConfig.clamp01(fy)};
    }

    /** One scaled panel pass; {@code alpha} is 0–255 (255 = opaque). */
    public static void draw(GuiGraphicsExtractor g, Font font, List<Component> rows, int x, int y, float scale, int alpha) {
        // Size is measured unscaled because the pose applies the scale to the fill and the text
        // alike.
        int[] sz = size(font, rows);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // The background is black with its alpha scaled from 0x60; alpha 255 gives 0x60 and alpha
        // 128 gives 48.
        if (HudConfig.background) g.fill(0, 0, sz[0], sz[1], (alpha * 0x60 / 255) << 24);
        int ty = PAD;
        for (Component s : rows) {
            // Text is white with the panel alpha in the top byte, drawn with a shadow.
            g.text(font, s, PAD, ty, (alpha << 24) | 0xFFFFFF, true);
            ty += LINE_H;
        }
        // Popping restores the pose so that later drawing is not translated or scaled.
        g.pose().popMatrix();
    }

    public static void extract(GuiGraphicsExtractor gfx, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        // Drawing needs mode 1, some synced data, the visible flag and a present player.
        if (HudConfig.mode != HudConfig.MODE_ALWAYS || !haveHud || !showable(hud) || mc.player == null) return;
        // The panel is not drawn while a HudEditScreen is open.
        if (mc.gui.screen() instanceof HudEditScreen) return;
        List<Component> rows = lines(hud, HudConfig.stacked);
        int[] sz = size(mc.font, rows);
        // The scaled size feeds position() so the clamping matches what draw() actually paints.
        int w = Math.round(sz[0] * HudConfig.scale), h = Math.round(sz[1] * HudConfig.scale);
        int[] pos = position(gfx.guiWidth(), gfx.guiHeight(), w, h);
        draw(gfx, mc.font, rows, pos[0], pos[1], HudConfig.scale, 255);
    }
}
