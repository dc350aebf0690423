/*
 * Runs a multi-step character creation and, once the character exists, a tabbed character sheet.
 * Creation goes: roll three sets of six scores, pick one set, swap its values between abilities,
 * pick a class, pick a race with a height, pick a background, then send every choice in one
 * packet. Everything the server owns is read by fixed index from the shared
 * IxmeLixClient.sheet array; this screen keeps only local selections and sends numbered
 * requests through IxmeLixClient.send. init builds the widgets for the current state and
 * extractBackground draws the matching page, and both choose it through the same predicates, so a
 * change to a pending check has to hold in both places. Clicks and scrolls on drawn lists are
 * hit-tested by rowAt, using the same row constants the drawing uses.
 */
package dev.ixmelix.client;

import dev.ixmelix.Background;
import dev.ixmelix.ClassData;
import dev.ixmelix.FeatData;
import dev.ixmelix.Net;
import dev.ixmelix.Race;
import dev.ixmelix.Sheet;
import dev.ixmelix.SpellData;
import dev.ixmelix.SpellLists;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The sheet. Creation: roll, pick a set, arrange it, pick a class, a race and a
 * background. Afterwards it holds the Character Sheet, Spellbook and Level Up pages.
 */
public class CharacterScreen extends Screen {
    // The default window is 220x222; race, class, background and the level-up
    // pickers use a 300x244 window.
    private static final int SHEET_W = 220, SHEET_H = 222;
    /**
     * Dimensions of the larger window used by the race, class and background pickers and by the
     * Level Up pickers.
     */
    private static final int RACE_W = 300, RACE_H = 244;
    /**
     * The current window size. init sets it before computing left and top, and every position on
     * every page is derived from these two values.
     */
    private int W = SHEET_W, H = SHEET_H;
    private static final int LABEL = 0xFF404040;
    private static final int SLOT_TEXT = 0xFFFFFFFF;
    /**
     * Index 0 is empty so that spell level l+1 maps straight to its numeral; the slot loops read
     * ROMAN[l + 1] for l from 0 to 8.
     */
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};

    /**
     * Top-left corner of the window, recomputed by init on every rebuild so that it follows
     * resizes and window-size changes.
     */
    private int left, top;
    /**
     * -1 while no rolled set is picked; 0 to 2 selects the set stored at sheet[Sheet.SETS + set * 6]
     * onward.
     */
    private int chosenSet = -1;
    /**
     * perm[i] is the position within the chosen set whose value shows under ability i. Swapping
     * entries moves values between abilities without touching the rolled numbers, and the array is
     * sent in order on Begin Adventure.
     */
    private final int[] perm = {0, 1, 2, 3, 4, 5};
    /**
     * The first ability clicked in a pending swap, or -1 when no swap is in progress.
     */
    private int picked = -1;
    /**
     * 0 until a class is clicked; the class buttons use ids 1 to 12.
     */
    private int chosenClass = 0;
    private static final int STEP_ARRANGE = 0, STEP_CLASS = 1, STEP_RACE = 2, STEP_BACKGROUND = 3;
    private int chosenBg = 0;
    private int chosenBgOpt = 0;
    /**
     * Which creation page shows once a set is chosen. The Back and Next buttons move it, and it
     * only matters while the character is not yet created.
     */
    private int step = STEP_ARRANGE;
    private int chosenRace = 0;
    /**
     * Height for the chosen race. It is reset to Race.midHeight whenever the race changes and is
     * sent together with the race.
     */
    private int heightIn = 0;
    private static final int RACE_Y = 46;

    private static final int PAGE_SHEET = 0, PAGE_BOOK = 1, PAGE_LEVEL = 2;
    /**
     * Static, so the open page survives closing and reopening the screen; init falls back to the
     * sheet page when the spell tab is not offered.
     */
    private static int page = PAGE_SHEET;

    private static final int MUTED = 0xFF7A7A7A;
    private static final int ALWAYS = 0xFFB8860B;
    /**
     * Static like page. It is only meaningful for class 1, and init clears it for every other
     * class.
     */
    private static boolean learnMode = false;
    /**
     * Spell-list layout: rows start 46 px below top, each 15 px tall, 8 visible at once. drawBook,
     * rowAt and the scroll clamps all use these values.
     */
    private static final int LIST_Y = 46, ROW_H = 15, ROWS = 8;
    /**
     * Index of the first visible spell row. It is clamped in initBook and in mouseScrolled so that
     * a full page of rows stays in view.
     */
    private int scroll = 0;
    // Which half of the Level Up page is showing.
    private static boolean featMode = false;
    // A pending ability score improvement: +2 split as you like, via + / - buttons.
    private final int[] asiPts = new int[6];
    /**
     * The feat id highlighted on the Feat half of Level Up, or -1. Clicking the same row again
     * clears it.
     */
    private int featSel = -1;
    /**
     * The ability for the selected feat's +1, or -1. It is reset on every feat click and re-chosen
     * in initLevel through nextAbility.
     */
    private int featAbility = -1;
    /**
     * Index into FeatData.ELEMENT for feat 0, or -1. initLevel replaces it with the first element
     * not yet owned.
     */
    private int featElement = -1;
    /**
     * The Fighting Style feat id being previewed (8 to 16), or -1.
     */
    private int styleSel = -1;
    private static final int FEAT_Y = 46, FEAT_ROW_H = 11, FEAT_ROWS = 9;
    /**
     * Static first visible feat row, clamped in drawLevel and in mouseScrolled.
     */
    private static int featScroll = 0;
    private static final int ASI_Y = 48;
    /**
     * Grid layout for the class picker (4 columns, 18 px buttons) and the background picker (2
     * columns, 16 px buttons).
     */
    private static final int CLASS_COLS = 4, CLASS_BTN_H = 18, BG_COLS = 2, BG_BTN_H = 16;

    public CharacterScreen() {
        super(Component.literal("Character Sheet"));
    }

    /**
     * Reads the shared array on every call, so each predicate sees the latest data the client
     * holds.
     */
    private static int[] sheet() {
        return IxmeLixClient.sheet;
    }

    /**
     * Slot 0 equal to 1 marks a finished character; every other value keeps the screen in
     * creation.
     */
    private static boolean created() {
        return sheet()[0] == 1;
    }

    /**
     * Runs when new sheet data arrives. When slot 15 is 0, which is the state in which init offers
     * Roll the Dice, the local set choice and step are dropped so that creation restarts at the
     * roll page. Then widgets and the window size are rebuilt.
     */
    public void onSheetUpdate() {
        if (sheet()[15] == 0) chosenSet = -1;
        if (sheet()[15] == 0) step = STEP_ARRANGE;
        rebuildWidgets();
    }

    /**
     * True for a character already created whose race in slot 112 is not valid. init then shows
     * only a forced race pick, ahead of every other page.
     */
    private static boolean racePending(int[] sheet) {
        return created() && !Race.valid(sheet[Sheet.RACE]);
    }

    /**
     * The race page shows either as that forced pick or as the race step of creation once a set is
     * chosen.
     */
    private boolean showingRace(int[] sheet) {
        return racePending(sheet) || (!created() && chosenSet >= 0 && step == STEP_RACE);
    }

    /**
     * Also requires a valid race, so a forced race pick always comes before a forced background
     * pick.
     */
    private static boolean bgPending(int[] sheet) {
        return created() && Race.valid(sheet[Sheet.RACE]) && !Background.valid(sheet[Sheet.BG]);
    }

    /**
     * The racePending check keeps the two forced pickers from both claiming the screen. The second
     * clause is the background step of creation.
     */
    private boolean showingBackground(int[] sheet) {
        return (!racePending(sheet) && bgPending(sheet))
                || (!created() && chosenSet >= 0 && step == STEP_BACKGROUND);
    }

    /**
     * The class page exists only during creation; an existing character never sees it again.
     */
    private boolean showingClass(int[] sheet) {
        return !created() && chosenSet >= 0 && step == STEP_CLASS;
    }

    /** True while the Level Up page shows a style, option or subclass picker. */
    private static boolean pickerShown(int[] sheet) {
        // Because page is static, this can already be true when the screen opens onto Level Up
        // with a style, option or subclass waiting.
        return created() && page == PAGE_LEVEL
                && (stylePending(sheet) || optPending(sheet) || subPending(sheet));
    }

    /**
     * Chooses the 300x244 window. The picker clause is ignored while a race or background is
     * pending, because init then shows those pickers instead of the Level Up page.
     */
    private boolean bigWindow(int[] sheet) {
        return showingRace(sheet) || showingClass(sheet) || showingBackground(sheet)
                || (!racePending(sheet) && !bgPending(sheet) && pickerShown(sheet));
    }

    /**
     * Rolled-set rows sit 40 px apart: set 0 at top+40, set 1 at top+80, set 2 at top+120. Each
     * Choose button sits 10 px below its row's label.
     */
    private int setRowY(int set) {
        return top + 40 + set * 40;
    }

    /**
     * Six 26 px columns set 34 px apart span 196 px and are centred. W=220 gives an offset of 12,
     * so ability 0 starts at left+12 and ability 5 at left+182. The ASI and swap hit tests use the
     * same x with a width of 26.
     */
    private int abilityX(int ability) {
        return left + (W - 196) / 2 + ability * 34;
    }

    @Override
    protected void init() {
        int[] sheet = sheet();
        boolean bigWindow = bigWindow(sheet);
        // The size has to be settled before left and top are computed, because both depend on it.
        W = bigWindow ? RACE_W : SHEET_W;
        H = bigWindow ? RACE_H : SHEET_H;
        left = (width - W) / 2;
        top = (height - H) / 2 + 12; // leave room for the picture tabs above the window
        // The tab row starts 27 px above the window, inside the 12 px margin that top reserves
        // plus the space above the screen centre.
        int ty = top - SheetTab.H + 3;

        // A forced race pick gets a single inert tab and no page tabs, so nothing else can be
        // reached until the race is confirmed.
        if (racePending(sheet)) {
            addRenderableWidget(new SheetTab(left, ty,
                    Component.literal("Choose Your Race"), new ItemStack(Items.WRITABLE_BOOK), true, () -> {}));
            initRace(true);
            return;
        }
        if (bgPending(sheet)) {
            addRenderableWidget(new SheetTab(left, ty,
                    Component.literal("Choose Your Background"), new ItemStack(Items.WRITABLE_BOOK), true, () -> {}));
            initBackground(true);
            return;
        }

        if (created()) {
            // The Spellbook/Spells tab only exists for classes that cast.
            boolean wizard = sheet[Sheet.CLASS] == Sheet.CLASS_WIZARD;
            // The spell list can depend on the subclass in slot 105, so a class gains the spell
            // tab once the server reports a subclass with a list.
            boolean caster = wizard || SpellLists.listClass(sheet[Sheet.CLASS], sheet[Sheet.SUB]) != 0;
            // A non-caster can still hold the static spell page from an earlier session; this
            // falls back to the sheet page.
            if (page == PAGE_BOOK && !caster) page = PAGE_SHEET;
            if (!wizard) learnMode = false;
            // Picture tabs along the top edge, like a survival inventory's, left to right.
            int spacing = 29;
            int x = left;
            // The Inventory tab is left out in creative, but x still advances past its place, so
            // the other tabs keep their positions.
            if (minecraft.player != null && !minecraft.player.isCreative()) {
                addRenderableWidget(new SheetTab(x, ty, Component.literal("Inventory"),
                        new ItemStack(Items.CHEST), false,
                        () -> minecraft.gui.setScreen(new InventoryScreen(minecraft.player))));
            }
            x += spacing;
            addRenderableWidget(new SheetTab(x, ty, Component.literal("Character Sheet"),
                    new ItemStack(Items.WRITABLE_BOOK), page == PAGE_SHEET, () -> setPage(PAGE_SHEET)));
            if (caster) {
                x += spacing;
                // Slots 59 and 60 hold the spells and cantrips still to learn; their sum is the
                // badge. Non-wizards get 0, which the tab receives as its badge value.
                int spellsLeft = wizard ? sheet[Sheet.LEARN] + sheet[Sheet.LEARNC] : 0;
                addRenderableWidget(new SheetTab(x, ty,
                        Component.literal(wizard ? "Spellbook" : "Spells"), new ItemStack(Items.ENCHANTED_BOOK),
                        page == PAGE_BOOK, () -> setPage(PAGE_BOOK)).badge(spellsLeft));
            }
            x += spacing;
            addRenderableWidget(new SheetTab(x, ty, Component.literal("Level Up"),
                    new ItemStack(Items.EXPERIENCE_BOTTLE), page == PAGE_LEVEL, () -> setPage(PAGE_LEVEL))
                    .badge(choices(sheet)));
            // The HUD tab is pinned to the window's right edge rather than following the row of
            // page tabs.
            addRenderableWidget(new SheetTab(left + W - SheetTab.W, ty, Component.literal("HUD Settings"),
                    new ItemStack(Items.SPYGLASS), false,
                    () -> minecraft.gui.setScreen(new HudEditScreen(this))));
            // The sheet page has no widgets of its own; it is drawn entirely in drawSheet.
            if (page == PAGE_BOOK) initBook(sheet);
            else if (page == PAGE_LEVEL) initLevel(sheet);
            return;
        }

        // Creation sits in its own window, like a survival inventory.
        addRenderableWidget(new SheetTab(left, ty, Component.literal("Character Creation"),
                new ItemStack(Items.WRITABLE_BOOK), true, () -> {}));
        // Until the first sheet arrives only the tab exists, and extractBackground shows the
        // loading text.
        if (!IxmeLixClient.haveSheet) return;
        // Sheet.HAS_SETS equal to 0 means there are no rolled sets yet, so the only action offered is
        // asking the server to roll with ROLL.
        if (sheet[Sheet.HAS_SETS] == 0) {
            addRenderableWidget(Button.builder(Component.literal("Roll the Dice"),
                            b -> IxmeLixClient.send(Net.ActionPayload.ROLL))
                    .bounds(left + W / 2 - 50, top + 104, 100, 20).build());
            return;
        }
        // Set choice: one Choose button per set. Choosing clears any half-done swap before the
        // arrange step opens.
        if (chosenSet < 0) {
            for (int s = 0; s < 3; s++) {
                final int set = s;
                addRenderableWidget(Button.builder(Component.literal("Choose"), b -> {
                            chosenSet = set;
                            picked = -1;
                            rebuildWidgets();
                        })
                        .bounds(left + W - 8 - 52, setRowY(s) + 10, 52, 20).build());
            }
            // Slot 57 holds the rerolls left. The button stays visible at 0 but is disabled.
            int rerolls = sheet[Sheet.REROLLS_LEFT];
            Button all = Button.builder(Component.literal("Reroll All (" + rerolls + " left)"),
                            b -> IxmeLixClient.send(Net.ActionPayload.REROLL))
                    .bounds(left + W / 2 - 60, top + H - 28, 120, 20).build();
            all.active = rerolls > 0;
            addRenderableWidget(all);
            return;
        }
        if (step == STEP_RACE) {
            initRace(false);
        } else if (step == STEP_BACKGROUND) {
            initBackground(false);
        } else if (step == STEP_CLASS) {
            initClass();
        } else {
            // Back only clears chosenSet. perm is left unchanged, so the arrangement is still in
            // place if the player returns.
            addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
                        chosenSet = -1;
                        rebuildWidgets();
                    })
                    .bounds(left + 8, top + H - 28, 60, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Next: Class"), b -> {
                        step = STEP_CLASS;
                        rebuildWidgets();
                    })
                    .bounds(left + W - 108, top + H - 28, 100, 20).build());
        }
    }

    /**
     * Lays out classes 1 to 12 in a four-column grid. At W=300 each button is (300 - 16 - 12) / 4
     * = 68 px wide, and the three rows sit 20 px apart from top+20.
     */
    private void initClass() {
        int count = 12; // class ids 1..12
        int colW = (W - 16 - (CLASS_COLS - 1) * 4) / CLASS_COLS;
        for (int i = 0; i < count; i++) {
            final int id = i + 1;
            int col = i % CLASS_COLS, row = i / CLASS_COLS;
            Button b = Button.builder(Component.literal((chosenClass == id ? "> " : "") + ClassData.NAME[id]),
                            btn -> {
                                chosenClass = id;
                                rebuildWidgets();
                            })
                    .bounds(left + 8 + col * (colW + 4), top + 20 + row * 20, colW, CLASS_BTN_H).build();
            // Classes not marked READY stay visible but are disabled, and a tooltip explains why.
            b.active = ClassData.READY[id];
            if (!ClassData.READY[id]) {
                b.setTooltip(Tooltip.create(Component.literal(ClassData.NAME[id] + " is still being built.")));
            }
            addRenderableWidget(b);
        }
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
                    step = STEP_ARRANGE;
                    rebuildWidgets();
                })
                .bounds(left + 8, top + H - 28, 60, 20).build());
        Button next = Button.builder(Component.literal("Next: Race"), b -> {
                    step = STEP_RACE;
                    rebuildWidgets();
                })
                .bounds(left + W - 108, top + H - 28, 100, 20).build();
        // Next needs a class that is both valid and ready, so the initial 0 keeps it disabled.
        next.active = ClassData.valid(chosenClass) && ClassData.READY[chosenClass];
        addRenderableWidget(next);
    }

    /**
     * Draws the detail panel for chosenClass below the button grid. Lines are stacked with running
     * y offsets, and wrapped caps each block's line count.
     */
    private void drawClass(GuiGraphicsExtractor gg, int[] sheet) {
        labelCenter(gg, "Choose your class", left + W / 2, top + 7);
        // Starts below the three rows of class buttons: top + 20 + 60 + 4 = top + 84.
        int y = top + 20 + 3 * 20 + 4;
        divider(gg, y);
        y += 6;
        int cls = chosenClass;
        if (!ClassData.valid(cls)) {
            labelCenter(gg, "Pick a class to see what it does.", left + W / 2, y + 20);
            return;
        }
        gg.text(font, ClassData.GLYPH[cls] + " " + ClassData.NAME[cls],
                left + 8, y, 0xFF000000 | darker(ClassData.COLOR[cls]), false);
        labelRight(gg, "Hit die d" + ClassData.HIT_DIE[cls], left + W - 8, y);
        y += 12;
        StringBuilder saves = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Builds a comma-separated list of the abbreviations of the abilities the class is
            // proficient in for saves.
            if (ClassData.saveProficient(cls, i)) saves.append(saves.length() > 0 ? ", " : "").append(Sheet.ABILITY[i]);
        }
        label(gg, "Primary: " + ClassData.PRIMARY[cls] + "   Saves: " + saves, left + 8, y);
        y += 11;
        // CAST code 1 is a full caster, 2 a half caster and 3 Pact Magic; every other code reads
        // as no spellcasting.
        String cast = switch (ClassData.CAST[cls]) {
            case 1 ->
                    "Spellcaster (" + Sheet.ABILITY[ClassData.CAST_ABILITY[cls]] + "), casts with a " + ClassData.FOCUS[cls];
            case 2 ->
                    "Half caster (" + Sheet.ABILITY[ClassData.CAST_ABILITY[cls]] + "), casts with a " + ClassData.FOCUS[cls];
            case 3 ->
                    "Pact Magic (" + Sheet.ABILITY[ClassData.CAST_ABILITY[cls]] + "), casts with a " + ClassData.FOCUS[cls];
            default -> "No spellcasting";
        };
        label(gg, cast, left + 8, y);
        y += 13;
        for (String line : ClassData.BLURB[cls]) {
            // Each blurb paragraph gets at most two wrapped lines, and anything longer is cut off.
            y = wrapped(gg, line, left + 8, y, W - 16, LABEL, 2);
        }
        y += 3;
        StringBuilder res = new StringBuilder();
        // A class has up to three resource names; empty ones are skipped, and the label is omitted
        // when all three are empty.
        for (int i = 0; i < 3; i++) {
            if (!ClassData.RES_NAME[cls][i].isEmpty()) res.append(res.length() > 0 ? ", " : "").append(ClassData.RES_NAME[cls][i]);
        }
        if (res.length() > 0) y = wrapped(gg, "Class resources: " + res, left + 8, y, W - 16, MUTED, 2);
        // Subclass names are indexed from 1 to subCount; index 0 is not used here.
        int subs = ClassData.subCount(cls);
        if (subs > 0) {
            StringBuilder s = new StringBuilder("Subclasses at level 3: ");
            for (int i = 1; i <= subs; i++) s.append(i > 1 ? ", " : "").append(ClassData.SUB_NAME[cls][i]);
            wrapped(gg, s.toString(), left + 8, y + 2, W - 16, MUTED, 3);
        }
    }

    /**
     * Scales each channel to three fifths with integer division and drops alpha, so callers OR in
     * 0xFF000000. Example: 0xFF8040 becomes 153, 76, 38, that is 0x994C26.
     */
    private static int darker(int rgb) {
        return ((((rgb >> 16) & 0xFF) * 3 / 5) << 16) | ((((rgb >> 8) & 0xFF) * 3 / 5) << 8)
                | ((rgb & 0xFF) * 3 / 5);
    }

    /**
     * The number of inches between the race's minimum and maximum heights; the slider maps its 0
     * to 1 range onto this.
     */
    private static int heightSpan(int raceId) {
        return Race.MAX_IN[raceId] - Race.MIN_IN[raceId];
    }

    /**
     * Maps the slider onto the chosen race's height range. It writes the outer heightIn directly
     * and reads chosenRace when a value is applied.
     */
    private class HeightSlider extends AbstractSliderButton {
        /**
         * The starting value is the height's fraction of the range. Math.max(1, …) prevents
         * division by zero for a range of 0. Example: minimum 60, span 12, height 66 gives 0.5.
         */
        HeightSlider(int x, int y, int w, int race, int height) {
            super(x, y, w, 20, Component.empty(),
                    (height - Race.MIN_IN[race]) / (double) Math.max(1, heightSpan(race)));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shows the screen's heightIn, which initRace has already set before the slider is
            // built, so the first label matches the starting position.
            setMessage(Component.literal("Height: " + Race.feet(heightIn)));
        }

        @Override
        protected void applyValue() {
            // Rounds to whole inches. Example: value 0.5 with span 12 gives minimum + 6.
            heightIn = Race.MIN_IN[chosenRace] + (int) Math.round(value * heightSpan(chosenRace));
        }
    }

    /**
     * Builds the race row, the height slider and the confirm button. confirmNow is true for the
     * forced pick: it then sends the race immediately and offers no Back button.
     */
    private void initRace(boolean confirmNow) {
        int count = Race.PICKABLE.length;
        // Splits the width evenly among the pickable races, with 4 px gaps. For example, four
        // races at W=300 get 68 px each.
        int btnW = (W - 16 - 4 * (count - 1)) / count;
        for (int i = 0; i < count; i++) {
            final int id = Race.PICKABLE[i];
            addRenderableWidget(Button.builder(
                            Component.literal((chosenRace == id ? "> " : "") + Race.NAME[id]), b -> {
                                // Height is reset only on an actual change, so clicking the
                                // selected race again keeps the slider where it was.
                                if (chosenRace != id) {
                                    chosenRace = id;
                                    heightIn = Race.midHeight(id);
                                }
                                rebuildWidgets();
                            })
                    .bounds(left + 8 + i * (btnW + 4), top + 20, btnW, 20).build());
        }
        if (Race.valid(chosenRace)) {
            // Pulls a height outside the race's range back to its middle before the slider is
            // built, for example the initial 0 or a value carried over from another race.
            if (!Race.validHeight(chosenRace, heightIn)) heightIn = Race.midHeight(chosenRace);
            addRenderableWidget(new HeightSlider(left + 8, top + H - 52, W - 16, chosenRace, heightIn));
        }
        if (!confirmNow) {
            addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
                        step = STEP_CLASS;
                        rebuildWidgets();
                    })
                    .bounds(left + 8, top + H - 28, 60, 20).build());
        }
        // For a forced pick this sends request 16 with race and height; during creation it only
        // moves on, and everything is sent later in one packet.
        Button ok = Button.builder(Component.literal(confirmNow ? "Confirm Race" : "Next: Background"), b -> {
                    if (confirmNow) IxmeLixClient.send(Net.ActionPayload.CHOOSE_RACE, chosenRace, heightIn);
                    else {
                        step = STEP_BACKGROUND;
                        rebuildWidgets();
                    }
                })
                .bounds(left + W - 108, top + H - 28, 100, 20).build();
        // The button is disabled whenever Race.validHeight rejects the pair, so an out-of-range
        // height can never be sent.
        ok.active = Race.validHeight(chosenRace, heightIn);
        addRenderableWidget(ok);
    }

    /**
     * Splits at the first ": " into a title and details. "Darkvision: see far" gives
     * ["Darkvision", "see far"]; text without the separator gives an empty second part, which the
     * callers treat as plain text with no tooltip.
     */
    private static String[] traitParts(String trait) {
        int i = trait.indexOf(": ");
        return i < 0 ? new String[]{trait, ""} : new String[]{trait.substring(0, i), trait.substring(i + 2)};
    }

    /**
     * Draws the race page: the traits list with hover detection on the left, and a ruler with the
     * player model scaled to heightIn on the right. The hovered trait's details are sent as a
     * tooltip at the end, so the highlight and the tooltip come from the same pass.
     */
    private void drawRace(GuiGraphicsExtractor gg, int[] sheet, int mx, int my) {
        labelCenter(gg, racePending(sheet) ? "Choose your race (once)" : "Choose your race", left + W / 2, top + 7);
        // No race picked yet: explanatory text only. The forced pick adds a line saying the
        // character predates races.
        if (!Race.valid(chosenRace)) {
            int y = top + 60;
            if (racePending(sheet)) {
                labelCenter(gg, "Your character was made before races.", left + W / 2, y);
                y += 12;
            }
            labelCenter(gg, "Human, Dwarf, Elf or Goliath: each has", left + W / 2, y);
            labelCenter(gg, "its own traits and height range.", left + W / 2, y + 11);
            labelCenter(gg, "Height is set once and can't change later.", left + W / 2, y + 30);
            return;
        }
        // Traits on the left, the player model beside a height ruler on the right;
        // hovering a trait shows its details.
        int panelRight = left + W - 8 - 62;
        int charRight = left + W - 8;
        int floorY = top + H - 72;
        int tx = left + 8;
        int ty = top + RACE_Y;
        int tw = panelRight - 10 - tx;
        // The height range is shown in whole feet by integer division of inches; for example, 56
        // to 79 inches prints as 4-6 ft.
        int y = wrapped(gg, "Medium \u00b7 " + Race.MIN_IN[chosenRace] / 12 + "-"
                + Race.MAX_IN[chosenRace] / 12 + " ft \u00b7 Speed " + Race.speedFt(chosenRace) + " ft",
                tx, ty, tw, LABEL, 3) + 4;
        String[] traits = Race.traits(chosenRace);
        int hover = -1;
        for (int i = 0; i < traits.length; i++) {
            String[] parts = traitParts(traits[i]);
            // Plain traits get no bullet, are drawn muted and cannot be hovered, because they have
            // no details.
            boolean plain = parts[1].isEmpty();
            String mark = plain ? "" : "\u2022 ";
            int markW = font.width(mark);
            java.util.List<net.minecraft.util.FormattedCharSequence> lines =
                    font.split(net.minecraft.network.chat.FormattedText.of(parts[0]), tw - markW);
            int h = lines.size() * 10;
            // The hover box covers every wrapped line of the trait, from 1 px left of the text to
            // the column's right edge.
            if (!plain && mx >= tx - 1 && mx < tx + tw && my >= y - 1 && my < y + h) {
                hover = i;
                gg.fill(tx - 1, y - 1, tx + tw, y + h - 1, 0x30FFFFFF);
            }
            if (!plain) gg.text(font, mark, tx, y, LABEL, false);
            for (var l : lines) {
                gg.text(font, l, tx + markW, y, plain ? MUTED : LABEL, false);
                y += 10;
            }
            y += 1;
        }
        gg.text(font, "Hover a trait for details.", tx, y + 3, MUTED, false);
        // The player model at the chosen height, beside a ruler with a line every 12 pixels.
        int figSize = Math.round(40 * (float) Race.scale(heightIn));
        slot(gg, panelRight - 2, top + RACE_Y - 4, charRight - panelRight + 4,
                floorY - top - RACE_Y + 18, false);
        for (int h = 1; h * 12 <= floorY - top - RACE_Y; h++) {
            int ly = floorY - h * 12;
            gg.fill(panelRight, ly, charRight, ly + 1, h == 6 ? 0x50FFFFFF : 0x28FFFFFF);
            if (h % 2 == 0) gg.text(font, Integer.toString(h), panelRight + 1, ly - 8, 0xFFC6C6C6, false);
        }
        gg.fill(panelRight, floorY, charRight, floorY + 1, 0xFF555555);
        if (minecraft.player != null) {
            // The model's top is placed 1.8 render sizes above the floor, so taller heights start
            // higher, and it follows the mouse.
            InventoryScreen.extractEntityInInventoryFollowsMouse(gg, panelRight, Math.round(floorY - 1.8f * figSize) - 6,
                    charRight, floorY + 6, figSize, 0f, mx, my, minecraft.player);
        }
        // Height in blocks is 1.8 times the race scale; values above 2.0 are printed in a reddish
        // tint.
        double blocks = 1.8 * Race.scale(heightIn);
        String tall = String.format("%.2f blocks", blocks);
        gg.text(font, tall, (panelRight + charRight - font.width(tall)) / 2, floorY + 3, blocks > 2.0 ? 0xFFFF9A8A : 0xFFC6C6C6, false);
        if (hover >= 0) {
            String[] parts = traitParts(traits[hover]);
            java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
            tip.add(net.minecraft.network.chat.Component.literal(parts[0]).withStyle(net.minecraft.ChatFormatting.GOLD));
            // Wraps the details to 200 px and rebuilds each wrapped sequence into a plain string
            // code point by code point, because the tooltip lines are built from strings.
            for (var l : font.split(net.minecraft.network.chat.FormattedText.of(parts[1]), 200)) {
                StringBuilder sb = new StringBuilder();
                l.accept((ii, st, cp) -> { sb.appendCodePoint(cp); return true; });
                tip.add(line(sb.toString(), net.minecraft.ChatFormatting.GRAY));
            }
            gg.setComponentTooltipForNextFrame(font, tip, mx, my);
        }
    }

    /**
     * Builds the two-column background grid, the option row for background 5 and the Back and
     * confirm buttons. At W=300 each column is (300 - 16 - 4) / 2 = 140 px wide, and rows are 18
     * px apart.
     */
    private void initBackground(boolean confirmNow) {
        int count = Background.PICKABLE.length;
        int btnW = (W - 16 - (BG_COLS - 1) * 4) / BG_COLS;
        for (int i = 0; i < count; i++) {
            final int id = Background.PICKABLE[i];
            int col = i % BG_COLS, row = i / BG_COLS;
            addRenderableWidget(Button.builder(
                            Component.literal((chosenBg == id ? "> " : "") + Background.NAME[id]), b -> {
                                chosenBg = id;
                                // Only background 5 takes an option.
                                if (id != 5) chosenBgOpt = 0;
                                rebuildWidgets();
                            })
                    .bounds(left + 8 + col * (btnW + 4), top + 20 + row * 18, btnW, BG_BTN_H).build());
        }
        // The three option buttons sit just above the bottom buttons; drawBackground stops its
        // trait text higher to leave room for them.
        if (chosenBg == 5) {
            // Background 5 picks one of three spell lists.
            int oy = top + H - 52, ow = (W - 16 - 8) / 3;
            for (int opt = 1; opt <= 3; opt++) {
                final int o = opt;
                addRenderableWidget(Button.builder(
                                Component.literal((chosenBgOpt == o ? "> " : "") + Background.MI_LIST[o] + " spells"),
                                b -> {
                                    chosenBgOpt = o;
                                    rebuildWidgets();
                                })
                        .bounds(left + 8 + (o - 1) * (ow + 4), oy, ow, 18).build());
            }
        }
        // The chosen id and option are packed into a single value through Background.encode. That
        // value is what is validated and what both sends carry.
        int background = Background.encode(chosenBg, chosenBgOpt);
        if (!confirmNow) {
            addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
                        step = STEP_RACE;
                        rebuildWidgets();
                    })
                    .bounds(left + 8, top + H - 28, 60, 20).build());
        }
        // A forced pick sends request 20 with the background alone. During creation, request 2
        // carries the set, the six perm entries in ability order, the class, race, height and
        // background.
        Button ok = Button.builder(Component.literal(confirmNow ? "Confirm Background" : "Begin Adventure"), b -> {
                    // Creation sends every choice in one packet.
                    if (confirmNow) IxmeLixClient.send(Net.ActionPayload.CHOOSE_BACKGROUND, background);
                    else IxmeLixClient.send(Net.ActionPayload.FINALIZE, chosenSet, perm[0], perm[1],
                            perm[2], perm[3], perm[4], perm[5], chosenClass, chosenRace, heightIn, background);
                })
                .bounds(left + W - 128, top + H - 28, 120, 20).build();
        // Disabled until Background.valid accepts the encoded pair, which covers both a missing
        // background and, for background 5, a missing option.
        ok.active = Background.valid(background);
        addRenderableWidget(ok);
    }

    /**
     * Draws the detail panel for chosenBg below the grid: its name and feat, its flavour text,
     * then its traits until the space runs out.
     */
    private void drawBackground(GuiGraphicsExtractor gg, int[] sheet) {
        labelCenter(gg, bgPending(sheet) ? "Choose your background (once)" : "Choose your background", left + W / 2, top + 7);
        // Rounds the row count up: for example, 7 backgrounds in 2 columns take 4 rows.
        int rows = (Background.PICKABLE.length + BG_COLS - 1) / BG_COLS;
        int y = top + 20 + rows * 18 + 4;
        divider(gg, y);
        y += 6;
        int id = chosenBg;
        if (id == 0) {
            if (bgPending(sheet)) { labelCenter(gg, "Your character was made before backgrounds.", left + W / 2, y + 8); y += 12; }
            labelCenter(gg, "Each background is where you come from,", left + W / 2, y + 8);
            labelCenter(gg, "and gives one Origin feat. Pick one to read it.", left + W / 2, y + 19);
            return;
        }
        gg.text(font, Background.NAME[id] + "  \u00b7  " + Background.FEAT[id], left + 8, y, 0xFF5A3A8A, false);
        y += 12;
        y = wrapped(gg, Background.FLAVOR[id], left + 8, y, W - 16, MUTED, 2) + 3;
        // Background 5's option buttons sit at the bottom, so its traits stop higher.
        int traitsBottom = id == 5 ? top + H - 56 : top + H - 32;
        for (String t : Background.TRAITS[id]) {
            // Stops once less than one line is left above traitsBottom. Each trait wraps into at
            // most as many lines as still fit, and always at least one.
            if (y > traitsBottom - 10) break;
            y = wrapped(gg, "\u2022 " + t, left + 8, y, W - 16, LABEL, Math.max(1, (traitsBottom - y) / 10)) + 2;
        }
    }

    /**
     * Switching pages clears the spell scroll and every unconfirmed Level Up selection, including
     * points already placed, so a half-made choice never carries over to another page. featMode,
     * featScroll and learnMode are kept.
     */
    private void setPage(int p) {
        page = p;
        scroll = 0;
        featSel = -1;
        styleSel = -1;
        java.util.Arrays.fill(asiPts, 0);
        rebuildWidgets();
    }

    /** A subclass is waiting from level 3 on, once one of the class's subclasses can be picked. */
    private static boolean subPending(int[] sheet) {
        // Slot 8 is the level and slot 105 the subclass, where 0 means none. When no subclass is
        // ready and not TBD, nothing is pending, and the sheet instead says a subclass is coming
        // later.
        int cls = sheet[Sheet.CLASS];
        return ClassData.valid(cls) && sheet[Sheet.LEVEL] >= 3
                && sheet[Sheet.SUB] == 0
                && IntStream.rangeClosed(1, ClassData.subCount(cls))
                .anyMatch(s -> ClassData.SUB_READY[cls][s] && !ClassData.SUB_TBD[cls][s]);
    }

    /** TBD and unfinished subclasses are listed but cannot be picked. */
    private static boolean subChoosable(int cls, int sub) {
        // Both the listing (drawSubclass) and the click and confirm paths use this, so a row that
        // looks pickable can also be confirmed.
        return ClassData.subPickable(cls, sub) && ClassData.SUB_READY[cls][sub];
    }

    /**
     * 0 means no subclass previewed, since subclass ids start at 1.
     */
    private int subSel = 0;
    private static final int SUB_Y = 22, SUB_ROW_H = 12;

    /** A Fighting Style is waiting; it is chosen before anything else on Level Up. */
    private static boolean stylePending(int[] sheet) {
        // Slot 106 counts the styles still owed; it only matters for classes that have Fighting
        // Styles.
        return FeatData.hasFightingStyle(sheet[Sheet.CLASS])
                && sheet[Sheet.STYLE_PENDING] > 0;
    }

    private static int optPendingCount(int[] sheet) {
        // ClassData works this out from the class, the level and slot 135, the bitmask of options
        // already owned.
        return ClassData.optPending(sheet[Sheet.CLASS], sheet[Sheet.LEVEL], sheet[Sheet.OPTS]);
    }

    /** Class options wait behind a pending Fighting Style. */
    private static boolean optPending(int[] sheet) {
        // While a style is owed, options report as not pending, which keeps the picker order on
        // Level Up to style, then options, then subclass.
        return !stylePending(sheet) && optPendingCount(sheet) > 0;
    }

    /** The badge on the Level Up tab: every choice still waiting. */
    private static int choices(int[] sheet) {
        // Sums every waiting choice. Example: 1 ability or feat choice in slot 62, 1 style owed
        // and a pending subclass give a badge of 3.
        return sheet[Sheet.ASI]
                + (stylePending(sheet) ? sheet[Sheet.STYLE_PENDING] : 0)
                + optPendingCount(sheet)
                + (subPending(sheet) ? 1 : 0);
    }

    /**
     * The option being previewed, or -1, and the first visible option row.
     */
    private int optSel = -1;
    private int optScroll = 0;
    private static final int OPT_Y = 22, OPT_ROW_H = 11, OPT_ROWS = 10;

    /**
     * Fighting Styles are feats 8 to 16; the style list and its clicks add 8 to the row index.
     */
    private static final int STYLE_COUNT = 9;

    /** A class option's requirement line, or null when it can be picked. A single
     *  option can name one option it requires. */
    private static String optBlock(int[] sheet, int o) {
        // The checks run in a fixed order: owned (bit o of slot 135), then level, then the one
        // required option. An owned option always reads "Yours", even if its level would also
        // block it.
        int cls = sheet[Sheet.CLASS];
        if ((sheet[Sheet.OPTS] >> o & 1) == 1) return "Yours";
        if (sheet[Sheet.LEVEL] < ClassData.OPT_LEVEL[cls][o]) return "Lv " + ClassData.OPT_LEVEL[cls][o];
        int req = ClassData.OPT_REQ[cls][o];
        if (req >= 0 && (sheet[Sheet.OPTS] >> req & 1) == 0) {
            // Only the part of the required option's name before " (" is shown, so the tag stays
            // short.
            return "needs " + ClassData.OPT_NAME[cls][req].split(" \\(")[0];
        }
        return null;
    }

    /** Feats this class can take. */
    private static java.util.List<Integer> featRows(int[] sheet) {
        // Keeps FeatData's id order; the list's positions are what featScroll and the row hits
        // index into.
        java.util.List<Integer> rows = new java.util.ArrayList<>();
        for (int i = 0; i < FeatData.count(); i++) {
            if (FeatData.forClass(i, sheet[Sheet.CLASS])) rows.add(i);
        }
        return rows;
    }

    /** A spell level as text: Cantrip, 1st, 2nd, 3rd, 4th and so on. */
    private static String ordinal(int n) {
        return switch (n) {
            case 0 -> "Cantrip";
            case 1 -> "1st";
            case 2 -> "2nd";
            case 3 -> "3rd";
            default -> n + "th";
        };
    }

    /** Upper-cases the first letter. */
    private static String capital(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Returns false whenever slot 70 is 0, which drawBook treats as not being able to prepare;
     * otherwise it searches the slot 72 entries stored from index 73.
     */
    private static boolean prepared(int[] sheet, int spell) {
        if (sheet[Sheet.BOOK_HELD] == 0) return false;
        for (int i = 0; i < sheet[Sheet.BOOK_N]; i++) {
            if (sheet[Sheet.BOOK_PREP + i] == spell) return true;
        }
        return false;
    }

    /** Prepared spells (or cantrips) that count against the limit. */
    private static int preparedCounted(int[] sheet, boolean cantrip) {
        // Skips ids outside SpellData, splits cantrips from leveled spells by level 0, and counts
        // only the spells SpellLists.counts accepts, so always-prepared or free spells can stay
        // off the total.
        int n = 0;
        for (int i = 0; i < sheet[Sheet.BOOK_N]; i++) {
            int spellId = sheet[Sheet.BOOK_PREP + i];
            if (spellId >= 0 && spellId < SpellData.count()
                    && (SpellData.LEVEL[spellId] == 0) == cantrip
                    && counts(sheet, spellId)) {
                n++;
            }
        }
        return n;
    }

    private static boolean known(int[] sheet, int spell) {
        // Looks the spell up through Sheet.spellBit with base index 58; the same helper with base
        // 66 backs granted.
        return Sheet.spellBit(sheet, 58, spell);
    }

    private static boolean granted(int[] sheet, int spell) {
        return Sheet.spellBit(sheet, 66, spell);
    }

    private static boolean counts(int[] sheet, int spell) {
        return SpellLists.counts(sheet[Sheet.CLASS], sheet[Sheet.SUB], sheet[Sheet.LEVEL],
                known(sheet, spell), granted(sheet, spell), spell);
    }

    /**
     * An empty string means the spell is not always prepared. Anything else is the source name
     * shown in the tooltip, and it also locks the spell against toggling in mouseClicked.
     */
    private static String always(int[] sheet, int spell) {
        return SpellLists.alwaysPrepared(sheet[Sheet.CLASS], sheet[Sheet.SUB], sheet[Sheet.LEVEL],
                known(sheet, spell), granted(sheet, spell), spell);
    }

    private static boolean wizard(int[] sheet) {
        return sheet[Sheet.CLASS] == Sheet.CLASS_WIZARD;
    }

    private static boolean caster(int[] sheet) {
        // Unlike the tab check in init, this also counts any character whose first-level slot
        // maximum in slot 43 is above 0.
        return SpellLists.listClass(sheet[Sheet.CLASS], sheet[Sheet.SUB]) != 0
                || sheet[Sheet.SLOT_MAX] > 0;
    }

    private static int bookSelected(int[] sheet) {
        // floorMod keeps the stored index inside the list even when slot 71 is negative or too
        // large. Example: slot 71 equal to 5 with 3 prepared selects entry 2.
        if (sheet[Sheet.BOOK_HELD] == 0 || sheet[Sheet.BOOK_N] == 0) return -1;
        return sheet[Sheet.BOOK_PREP + Math.floorMod(sheet[Sheet.BOOK_SEL], sheet[Sheet.BOOK_N])];
    }

    /** A Wizard's known or learnable spells, or another class's available ones;
     *  always-prepared spells first, then by level and id. */
    private static java.util.List<Integer> bookRows(int[] sheet) {
        // Class 1 sees either known spells or, in learn mode, learnable ones not yet known; every
        // other class sees whatever SpellLists.available allows for its level, its slots, its
        // grants and the options in slot 135.
        java.util.List<Integer> rows = new java.util.ArrayList<>();
        for (int id = 0; id < SpellData.count(); id++) {
            boolean known = known(sheet, id);
            boolean show = wizard(sheet)
                    ? (learnMode
                    ? SpellLists.wizardLearnable(sheet[Sheet.SUB], id) && !known
                    : known)
                    : SpellLists.available(sheet[Sheet.CLASS], sheet[Sheet.SUB],
                    sheet[Sheet.LEVEL], sheet[Sheet.MAXLVL], known, granted(sheet, id), id,
                    sheet[Sheet.OPTS]);
            if (show) rows.add(id);
        }
        // Sort keys, in order: always-prepared first (learn mode skips this key), then spell
        // level, then id, so the list order stays stable between frames.
        rows.sort(java.util.Comparator.comparingInt(
                        (java.util.function.ToIntFunction<Integer>) s -> (!learnMode && !always(sheet, s).isEmpty()) ? 0 : 1)
                .thenComparingInt(s -> SpellData.LEVEL[s]).thenComparingInt(s -> s));
        return rows;
    }

    /** Why a spell cannot be learned right now, or null when it can. */
    private static String learnBlock(int[] sheet, int spell) {
        // Cantrips only need a cantrip to learn in slot 60. A leveled spell needs a level no
        // higher than the highest slot level in slot 68 and a spell to learn in slot 59.
        int spellLevel = SpellData.LEVEL[spell];
        if (spellLevel == 0) {
            return sheet[Sheet.LEARNC] > 0 ? null : "No cantrips left to learn";
        }
        if (spellLevel > sheet[Sheet.MAXLVL]) return "Needs " + ordinal(spellLevel) + "-level spell slots";
        return sheet[Sheet.LEARN] > 0 ? null : "No spells left to learn";
    }

    // -- Level up tab -------------------------------------------------------

    /** Later standard levels (every class). */
    private static final int[] STANDARD_ASI = {4, 8, 12, 16, 19};

    /** The class's next ability-score tier after {@code level}. Standard levels are
     *  shared by every class; some classes add their own from a per-class table
     *  (see {@link ClassData#EXTRA_ASI}). */
    private static int nextAsi(int level, int cls) {
        // Takes the first standard level above the current one, then any lower entry from the
        // class's extra table. Example: level 3 gives 4; at level 19 the result is -1 unless the
        // extra table has something higher.
        int next = -1;
        for (int l : STANDARD_ASI) if (l > level) { next = l; break; }
        for (int l : ClassData.EXTRA_ASI[ClassData.clamp(cls)]) {
            if (l > level && (next < 0 || l < next)) next = l;
        }
        return next;
    }

    /**
     * The total number of points placed so far, 0 to 2.
     */
    private int asiSpent() {
        int n = 0;
        for (int v : asiPts) n += v;
        return n;
    }

    /** Exactly +2 total, nothing past 20 in any one ability. */
    private boolean canAddAsi(int[] sheet, int ability) {
        // Example: a score of 19 with no points on it may take one (19 + 0 + 1 = 20), but not a
        // second one (19 + 1 + 1 = 21).
        return asiSpent() < 2 && sheet[Sheet.STATS + ability] + asiPts[ability] + 1 <= 20;
    }

    private boolean adjustAsi(int ability, int delta) {
        // Always rebuilds so that every + and - button's enabled state follows the new totals. The
        // return value tells the caller whether to play the click sound.
        boolean ok = delta > 0 ? canAddAsi(sheet(), ability) : asiPts[ability] > 0;
        if (ok) asiPts[ability] += delta;
        rebuildWidgets();
        return ok;
    }

    /** The highest score a feat's +1 may raise an ability to. */
    private static int abilityLimit(int[] sheet, int feat) {
        // The sheet parameter is not read; the cap comes from the feat alone.
        return FeatData.abilityCap(feat);
    }

    private static boolean choosable(int[] sheet, int feat, int ability) {
        // The ability must be one of the feat's +1 options (a bit of plusAbilities) and must stay
        // within the feat's cap after the +1. A negative ability is never choosable.
        return ability >= 0 && (FeatData.plusAbilities(feat) >> ability & 1) == 1
                && (feat == 23 /* feat 23 skips the cap check */
                || sheet[Sheet.STATS + ability] + 1 <= abilityLimit(sheet, feat));
    }

    private static int nextAbility(int[] sheet, int feat, int current) {
        for (int step = 1; step <= 6; step++) {
            // Walks the six abilities after current and wraps around. From -1 it tries 0 to 5;
            // from 2 it tries 3, 4, 5, 0, 1 and finally 2 itself.
            int candidate = Math.floorMod((current < 0 ? -1 : current) + step, 6);
            if (choosable(sheet, feat, candidate)) return candidate;
        }
        return -1;
    }

    /** The next element not already owned, or -1 once all are taken. */
    private static int nextElement(int[] sheet, int current) {
        // Same walk over the elements, using the owned bitmask in slot 64; from -1 it tries index
        // 0 first.
        int n = FeatData.ELEMENT.length;
        for (int step = 1; step <= n; step++) {
            int candidate = Math.floorMod(current + step, n);
            if ((sheet[Sheet.ADEPT] & FeatData.ELEMENT_BIT[candidate]) == 0) return candidate;
        }
        return -1;
    }

    /** Why a feat cannot be taken, null when it can. */
    private static String[] featBlock(int[] sheet, int feat) {
        // Returns a short tag for the list and a full sentence for the detail panel, checked in
        // the order level, class, already owned, ability prerequisites.
        if (sheet[Sheet.LEVEL] < FeatData.MIN_LEVEL[feat]) {
            return new String[]{"Lv " + FeatData.MIN_LEVEL[feat], "Requires level " + FeatData.MIN_LEVEL[feat]};
        }
        if (!FeatData.forClass(feat, sheet[Sheet.CLASS])) {
            return new String[]{"Class",
                    FeatData.isStyle(feat) ? "Requires Fighting Style (Fighter)" : "Requires Spellcasting (Wizard)"};
        }
        if (feat == 0) {
            // Feat 0 can be taken again until every element is owned; every other feat is blocked
            // once owned.
            if (nextElement(sheet, -1) < 0) return new String[]{"Taken", "You've mastered every element"};
        } else if (Sheet.hasFeat(sheet, feat)) {
            return new String[]{"Taken", "You already have this feat"};
        }
        // Passes the six ability scores from slots 2 to 7 as a separate array.
        String missing = FeatData.prereqMissing(feat,
                java.util.Arrays.copyOfRange(sheet, 2, 8));
        return missing == null ? null : new String[]{missing, "Requires " + missing};
    }

    private void confirmAsi() {
        // A +2 on one ability gives that index and second = -1. Two +1s give both indexes in
        // ability order. Example: pts {0,1,0,0,1,0} sends 1 then 4.
        int first = -1, second = -1;
        for (int i = 0; i < 6; i++) {
            if (asiPts[i] == 2) first = i;
            else if (asiPts[i] == 1) {
                if (first < 0) first = i;
                else second = i;
            }
        }
        // Sends nothing unless exactly two points are placed; the points are cleared before the
        // send.
        if (first < 0 || asiSpent() != 2) return;
        java.util.Arrays.fill(asiPts, 0);
        IxmeLixClient.send(Net.ActionPayload.ASI, first, second);
    }

    private void confirmFeat() {
        // The ability is sent only for feats with a +1 and the element only for feat 0; everything
        // else goes as -1.
        if (featSel < 0) return;
        int feat = featSel;
        IxmeLixClient.send(Net.ActionPayload.FEAT, feat,
                FeatData.plusOne(feat) ? featAbility : -1,
                feat == 0 ? featElement : -1);
        featSel = -1;
    }

    // -- Spellbook ------------------------------------------------------------

    private void initBook(int[] sheet) {
        // Non-wizards get no mode buttons, only the scroll clamp, which keeps a full page of rows
        // in view after the list changes.
        if (!wizard(sheet)) {
            scroll = Math.max(0, Math.min(scroll, bookRows(sheet).size() - ROWS));
            return;
        }
        addRenderableWidget(Button.builder(
                        Component.literal((learnMode ? "" : "> ") + "Known Spells"), b -> {
                            learnMode = false;
                            scroll = 0;
                            rebuildWidgets();
                        })
                .bounds(left + 8, top + 20, 100, 20).build());
        addRenderableWidget(Button.builder(
                        Component.literal((learnMode ? "> " : "") + "Learn ("
                                + (sheet[Sheet.LEARN] + sheet[Sheet.LEARNC]) + ")"), b -> {
                            learnMode = true;
                            scroll = 0;
                            rebuildWidgets();
                        })
                .bounds(left + W - 108, top + 20, 100, 20).build());
        scroll = Math.max(0, Math.min(scroll, bookRows(sheet).size() - ROWS));
    }

    /**
     * Builds Level Up widgets in the same priority as drawLevel: a pending style owns the page,
     * then options, then the subclass. Only after those come the ability-score and feat halves,
     * which exist while slot 62 shows unspent choices.
     */
    private void initLevel(int[] sheet) {
        int by = top + H - 28;
        if (stylePending(sheet)) {
            // Styles come first and own the whole panel until taken.
            Button ok = Button.builder(Component.literal("Choose Style"), b -> {
                        if (styleSel >= 0) {
                            IxmeLixClient.send(Net.ActionPayload.FIGHTING_STYLE, styleSel);
                        }
                        styleSel = -1;
                    })
                    .bounds(left + W - 108, by, 100, 20).build();
            // A style that is already owned cannot be confirmed, even if it was previewed before
            // the sheet updated.
            ok.active = styleSel >= 0 && !Sheet.hasFeat(sheet, styleSel);
            addRenderableWidget(ok);
            return;
        }
        if (optPending(sheet)) {
            Button ok = Button.builder(Component.literal("Choose"), b -> {
                        // The block is checked again at click time, because the captured sheet may
                        // be older than the server state.
                        if (optSel >= 0 && optBlock(sheet, optSel) == null) {
                            IxmeLixClient.send(Net.ActionPayload.CLASS_OPTION, optSel);
                        }
                        optSel = -1;
                    })
                    .bounds(left + W - 108, by, 100, 20).build();
            // Disabled until a row is previewed and that row is not blocked.
            ok.active = optSel >= 0 && optBlock(sheet, optSel) == null;
            addRenderableWidget(ok);
            return;
        }
        if (subPending(sheet)) {
            int cls = sheet[Sheet.CLASS];
            Button ok = Button.builder(Component.literal("Choose Subclass"), b -> {
                        // Only sent when the preview is still choosable; subSel is reset either
                        // way.
                        if (subChoosable(cls, subSel)) {
                            IxmeLixClient.send(Net.ActionPayload.SUBCLASS, subSel);
                        }
                        subSel = 0;
                    })
                    .bounds(left + W - 108, by, 100, 20).build();
            ok.active = subChoosable(cls, subSel);
            addRenderableWidget(ok);
            return;
        }
        // No ability or feat choices left: the page is text only (the next improvement level and
        // owned feats).
        if (sheet[Sheet.ASI] <= 0) return;
        // Each choice is either an ability score improvement or a feat.
        addRenderableWidget(Button.builder(
                        Component.literal((featMode ? "" : "> ") + "Ability Scores"), b -> {
                            featMode = false;
                            rebuildWidgets();
                        })
                .bounds(left + 8, top + 20, 100, 20).build());
        addRenderableWidget(Button.builder(
                        Component.literal((featMode ? "> " : "") + "Feat"), b -> {
                            featMode = true;
                            rebuildWidgets();
                        })
                .bounds(left + W - 108, top + 20, 100, 20).build());
        if (!featMode) {
            // Each + and - pair sits 44 px below the row top, under the modifier line that
            // abilityColumn draws at y + 33.
            int ay = top + ASI_Y;
            for (int a = 0; a < 6; a++) {
                final int ab = a;
                int bx = abilityX(a);
                // Below the live score column.
                int dy = ay + 44;
                Button minus = Button.builder(Component.literal("-"), b -> adjustAsi(ab, -1))
                        .bounds(bx, dy, 13, 16).build();
                // - is enabled only for abilities that already hold points, and + only while
                // canAddAsi allows one more.
                minus.active = asiPts[a] > 0;
                Button plus = Button.builder(Component.literal("+"), b -> adjustAsi(ab, +1))
                        .bounds(bx + 13, dy, 13, 16).build();
                plus.active = canAddAsi(sheet, a);
                addRenderableWidget(minus);
                addRenderableWidget(plus);
            }
            addRenderableWidget(Button.builder(Component.literal("Reset"), b -> {
                        java.util.Arrays.fill(asiPts, 0);
                        rebuildWidgets();
                    })
                    .bounds(left + 8, by, 60, 20).build());
            Button ok = Button.builder(Component.literal("Confirm"), b -> confirmAsi())
                    .bounds(left + W - 108, by, 100, 20).build();
            // Confirm stays disabled until exactly two points are placed, matching the check in
            // confirmAsi.
            ok.active = asiSpent() == 2;
            addRenderableWidget(ok);
            return;
        }
        // A feat with a +1 gets a button to pick the ability; feat 0 also gets one
        // to pick its element.
        boolean canTake = featSel >= 0 && featBlock(sheet, featSel) == null;
        if (featSel >= 0 && FeatData.plusOne(featSel)) {
            // Keeps featAbility on an ability the feat accepts, falling back to the first in
            // order, or to -1 when none remain.
            if (!choosable(sheet, featSel, featAbility)) featAbility = nextAbility(sheet, featSel, -1);
            // Only feat 23 can be selected past its cap, because choosable checks the cap for
            // every other feat, so the "(max)" label only appears for it.
            Button which = Button.builder(Component.literal(
                            featAbility < 0 ? "No +1"
                                    : sheet[Sheet.STATS + featAbility] + 1 > abilityLimit(sheet, featSel)
                                    ? Sheet.ABILITY[featAbility] + " (max)"
                                    : "+1 " + Sheet.ABILITY[featAbility]), b -> {
                        featAbility = nextAbility(sheet(), featSel, featAbility);
                        rebuildWidgets();
                    })
                    .bounds(left + 8, by, 64, 20).build();
            which.active = canTake && featAbility >= 0;
            addRenderableWidget(which);
        }
        if (featSel == 0) {
            // Taking it again adds the next element you don't already have.
            if (featElement < 0 || (sheet[Sheet.ADEPT]
                    & FeatData.ELEMENT_BIT[featElement]) != 0) {
                // Also replaces an element that a sheet update has since marked owned.
                featElement = nextElement(sheet, -1);
            }
            Button which = Button.builder(Component.literal(
                            featElement >= 0 ? capital(FeatData.ELEMENT[featElement]) : "--"), b -> {
                        featElement = nextElement(sheet(), featElement);
                        rebuildWidgets();
                    })
                    .bounds(left + 76, by, 68, 20).build();
            which.active = canTake;
            addRenderableWidget(which);
            // With every element owned the feat cannot be taken, even though featBlock would
            // already have reported it.
            canTake = canTake && featElement >= 0;
        }
        Button ok = Button.builder(Component.literal("Take Feat"), b -> confirmFeat())
                .bounds(left + W - 72, by, 64, 20).build();
        // Take Feat is enabled while the feat's +1 has no ability left; such a feat is then taken
        // without the +1, as the detail panel explains.
        ok.active = canTake;
        addRenderableWidget(ok);
    }

    /**
     * During creation Esc does nothing outside creative mode, so creation cannot be left
     * unfinished.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        // Creation has to be finished first, except in creative.
        return created() || (minecraft.player != null && minecraft.player.isCreative());
    }

    // -- Drawing ------------------------------------------------------------

    private static void panel(GuiGraphicsExtractor gg, int x, int y, int w, int h) {
        // A bevelled frame: black border, grey fill, white highlight along the top and left, dark
        // shadow along the bottom and right.
        gg.fill(x, y, x + w, y + h, 0xFF000000);
        gg.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFC6C6C6);
        gg.fill(x + 1, y + 1, x + w - 2, y + 3, 0xFFFFFFFF);
        gg.fill(x + 1, y + 1, x + 3, y + h - 2, 0xFFFFFFFF);
        gg.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, 0xFF555555);
        gg.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, 0xFF555555);
    }

    private static void slot(GuiGraphicsExtractor gg, int x, int y, int w, int h, boolean hover) {
        // The inverse bevel of panel, so the area looks sunken; hover adds a translucent white
        // wash over the inner area.
        gg.fill(x, y, x + w, y + h, 0xFF373737);
        gg.fill(x + 1, y + 1, x + w, y + h, 0xFFFFFFFF);
        gg.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF8B8B8B);
        if (hover) gg.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0x80FFFFFF);
    }

    private void label(GuiGraphicsExtractor gg, String text, int x, int y) {
        gg.text(font, text, x, y, LABEL, false);
    }

    private void labelRight(GuiGraphicsExtractor gg, String text, int rightX, int y) {
        gg.text(font, text, rightX - font.width(text), y, LABEL, false);
    }

    private void labelCenter(GuiGraphicsExtractor gg, String text, int cx, int y) {
        gg.text(font, text, cx - font.width(text) / 2, y, LABEL, false);
    }

    private void slotNumber(GuiGraphicsExtractor gg, String text, int cx, int y) {
        // White with a shadow, readable on the grey slot fill.
        gg.text(font, text, cx - font.width(text) / 2, y, SLOT_TEXT, true);
    }

    /** One ability cell: label, a 20 px slot with the number, the modifier below. */
    private void abilityColumn(GuiGraphicsExtractor gg, int ability, int score, int y, boolean highlight) {
        // A cell 26 px wide: the label at y, the slot at y + 10 with its number at y + 16, and the
        // modifier at y + 33. Hit tests elsewhere use the slot's 20 px height or the full 42.
        int x = abilityX(ability);
        int cx = x + 13;
        labelCenter(gg, Sheet.ABILITY[ability], cx, y);
        slot(gg, x, y + 10, 26, 20, highlight);
        slotNumber(gg, Integer.toString(score), cx, y + 16);
        labelCenter(gg, Sheet.signed(Sheet.mod(score)), cx, y + 33);
    }

    private static int hpFor(int conScore, int cls, int level) {
        int conRel = Sheet.rel(conScore);
        // Growth is per ten levels above the first, using integer division. At level 1 only the
        // CON term counts.
        int points = ClassData.HP_GROWTH[ClassData.clamp(cls)] * Math.max(0, level - 1) / 10 + conRel;
        // Rounds odd totals up to even, including negative ones through floorMod. Example: conRel
        // 3 gives 4 and 24 health; conRel -1 gives 0 and 20.
        if (Math.floorMod(points, 2) != 0) points += 1;
        return 20 + points;
    }

    private static String pct(double v) {
        // Always shows a sign for non-negative values and rounds half up. Examples: 0 prints
        // "+0%", 7.5 prints "+8%", -7.0 prints "-7%".
        return (v >= 0 ? "+" : "") + Math.round(v) + "%";
    }

    private void divider(GuiGraphicsExtractor gg, int y) {
        gg.fill(left + 8, y, left + W - 8, y + 1, 0xFF8B8B8B);
        gg.fill(left + 8, y + 1, left + W - 8, y + 2, 0xFFFFFFFF);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gg, int mx, int my, float partialTick) {
        // Draws the window first, then at most one page. The checks run in the same order as in
        // init, so the drawing always matches the widgets that exist.
        super.extractBackground(gg, mx, my, partialTick);
        panel(gg, left, top, W, H);
        int[] sheet = sheet();
        if (!IxmeLixClient.haveSheet) {
            labelCenter(gg, "Loading character...", left + W / 2, top + 96);
            return;
        }
        // showingRace and showingBackground cover both the forced pickers and the creation steps,
        // which is why they run before the created check.
        if (showingRace(sheet)) { drawRace(gg, sheet, mx, my); return; }
        if (showingBackground(sheet)) { drawBackground(gg, sheet); return; }
        if (showingClass(sheet)) { drawClass(gg, sheet); return; }
        if (!created()) {
            drawCreation(gg, sheet, mx, my);
            return;
        }
        if (page == PAGE_BOOK) drawBook(gg, sheet, mx, my);
        else if (page == PAGE_LEVEL) drawLevel(gg, sheet, mx, my);
        else drawSheet(gg, sheet, mx, my);
    }

    /** Returns the y below the last line drawn, so the caller knows where to go on. */
    private int wrapped(GuiGraphicsExtractor gg, String text, int x, int y, int width, int color, int maxLines) {
        // Text beyond maxLines is dropped silently; the returned y counts only the lines drawn, 10
        // px each.
        var lines = font.split(net.minecraft.network.chat.FormattedText.of(text), width);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            gg.text(font, lines.get(i), x, y, color, false);
            y += 10;
        }
        return y;
    }

    /** Row under the cursor, or -1. */
    private int rowAt(double mx, double my, int listY, int rowHeight, int rows) {
        // Accepts x from left+7 up to 12 px before the right edge, which leaves the scroll bar
        // out. Example with listY 46 and a row height of 15: my at top+44 is row 0 and top+59 is
        // row 1; rows at or beyond the rows argument give -1.
        if (mx < left + 7 || mx >= left + W - 12 || my < top + listY - 2) return -1;
        int row = (int) ((my - top - listY + 2) / rowHeight);
        return row < rows ? row : -1;
    }

    private static net.minecraft.network.chat.Component line(String text, net.minecraft.ChatFormatting fmt) {
        return net.minecraft.network.chat.Component.literal(text).withStyle(fmt);
    }

    private void drawBook(GuiGraphicsExtractor gg, int[] sheet, int mx, int my) {
        // Slot 70 equal to 1 means spells can be prepared right now; every row colour and click in
        // this page depends on it.
        boolean prepare = sheet[Sheet.BOOK_HELD] == 1;
        boolean wizard = wizard(sheet);
        label(gg, wizard ? "Spellbook" : "Spells", left + 8, top + 7);
        if (prepare) {
            // Other classes also show how many cantrips they have prepared.
            String counts = "Prepared " + preparedCounted(sheet, false) + "/" + sheet[Sheet.PREPMAX];
            // Cantrips are counted only for non-wizards that have a cantrip limit in slot 133.
            if (!wizard && sheet[Sheet.CANTMAX] > 0) {
                counts = "Cantrips " + preparedCounted(sheet, true) + "/" + sheet[Sheet.CANTMAX] + "  " + counts;
            }
            labelRight(gg, counts, left + W - 8, top + 7);
        }
        if (!wizard) {
            // Slots left and maximum for each spell level.
            StringBuilder slots = new StringBuilder("Slots");
            for (int l = 0; l < 9; l++) {
                // Lists only the levels with a maximum above 0, as left/maximum, for example
                // "Slots I:2/4 II:1/2". The result is cut to the window width.
                if (sheet[Sheet.SLOT_MAX + l] > 0) {
                    slots.append(" ").append(ROMAN[l + 1]).append(":")
                            .append(sheet[Sheet.SLOT + l]).append("/").append(sheet[Sheet.SLOT_MAX + l]);
                }
            }
            label(gg, font.plainSubstrByWidth(slots.toString(), W - 16), left + 8, top + 20);
            // Slot 134 stores a spell id plus one, so 0 shows no spell name.
            label(gg, "Spell DC " + sheet[Sheet.DC] + "   Attack " + Sheet.signed(sheet[Sheet.ATK])
                    + (sheet[Sheet.CONC] > 0 ? "   \u25ce " + SpellData.NAME[sheet[Sheet.CONC] - 1] : ""),
                    left + 8, top + 30);
        }
        List<Integer> rows = bookRows(sheet);
        // The number of visible rows: at most ROWS and never negative, even when scroll is past
        // the end.
        int count = Math.max(0, Math.min(ROWS, rows.size() - scroll));
        int hit = rowAt(mx, my, LIST_Y, ROW_H, count);
        int selectedSpell = bookSelected(sheet);
        if (rows.isEmpty()) {
            labelCenter(gg, !wizard ? "No spells yet: your spellcasting starts soon."
                            : learnMode ? "Every Wizard spell is already yours."
                                    : "No spells yet: pick some under Learn.",
                    left + W / 2, top + LIST_Y + 50);
        }
        for (int i = 0; i < count; i++) {
            int spellId = rows.get(scroll + i);
            int y = top + LIST_Y + i * ROW_H;
            if (i == hit) gg.fill(left + 7, y - 2, left + W - 12, y + ROW_H - 3, 0x30FFFFFF);
            String name;
            int color;
            if (learnMode) {
                // No checkbox in learn mode; the dim colour marks spells that can't be learned yet.
                name = SpellData.NAME[spellId];
                color = learnBlock(sheet, spellId) == null ? LABEL : MUTED;
                gg.text(font, name, left + 8, y + 1, color, false);
            } else {
                name = (spellId == selectedSpell ? "> " : "") + SpellData.NAME[spellId];
                color = prepare ? LABEL : MUTED;
                slot(gg, left + 8, y - 1, 11, 11, false);
                // An always-prepared spell shows a gold box, which takes priority over the white
                // prepared mark.
                if (!always(sheet, spellId).isEmpty()) {
                    // Always-prepared spells get a gold box.
                    gg.fill(left + 10, y + 1, left + 17, y + 8, ALWAYS);
                    gg.fill(left + 11, y + 2, left + 16, y + 7, 0xFFFFF2B0);
                } else if (prepared(sheet, spellId)) {
                    gg.fill(left + 11, y + 2, left + 16, y + 7, 0xFFFFFFFF);
                }
                gg.text(font, name, left + 8 + 16, y + 1, color, false);
            }
            String lvl = ordinal(SpellData.LEVEL[spellId]);
            gg.text(font, lvl, left + W - 15 - font.width(lvl), y + 1, color, false);
        }
        // The bar appears only when rows overflow. Example with 20 rows: barH 119, knob max(10,
        // 119 * 8 / 20) = 47, and knobY moves through 72 px over 12 scroll steps.
        if (rows.size() > ROWS) {
            int barY = top + LIST_Y - 2;
            int barH = ROWS * ROW_H - 1;
            int barX = left + W - 11;
            slot(gg, barX, barY, 6, barH, false);
            int knob = Math.max(10, barH * ROWS / rows.size());
            int knobY = barY + (barH - knob) * scroll / (rows.size() - ROWS);
            gg.fill(barX + 1, knobY, barX + 5, knobY + knob, 0xFFFFFFFF);
            gg.fill(barX + 2, knobY + 1, barX + 5, knobY + knob, 0xFF555555);
            gg.fill(barX + 2, knobY + 1, barX + 4, knobY + knob - 1, 0xFFC6C6C6);
        }
        // The footer sits at a fixed spot below a full page of rows, whatever the number of rows
        // shown.
        int y = top + LIST_Y + ROWS * ROW_H + 2;
        divider(gg, y);
        y += 6;
        if (learnMode) {
            label(gg, "Spells to learn: " + sheet[Sheet.LEARN], left + 8, y);
            labelRight(gg, "Cantrips: " + sheet[Sheet.LEARNC], left + W - 8, y);
            label(gg, sheet[Sheet.MAXLVL] > 0
                    ? "You can learn up to " + ordinal(sheet[Sheet.MAXLVL]) + "-level spells." : "",
                    left + 8, y + 11);
        } else if (prepare) {
            label(gg, "Click a spell to prepare it here.", left + 8, y);
            // The gold explanation shows only when some listed spell is always prepared; otherwise
            // class 1 gets the note about cantrips.
            label(gg, (rows.stream().anyMatch(s -> !always(sheet, s).isEmpty()) ? "Gold: always prepared. " : (wizard ? "Cantrips are free. " : "")) + "Z / X: switch", left + 8, y + 11);
        } else {
            // Without the focus at hand nothing can be prepared.
            String focus = ClassData.FOCUS[ClassData.clamp(sheet[Sheet.CLASS])];
            // Classes with no focus name fall back to a default name.
            if (focus.isEmpty()) focus = "Arcane Focus";
            label(gg, "Hold or wear your " + focus + " to prepare spells.", left + 8, y);
            label(gg, wizard ? "Craft: Book and Quill + Amethyst" : "Lost it? /trigger dnd.spells", left + 8, y + 11);
        }
        // Feat 6 shows the ready state kept in slot 67.
        if (Sheet.hasFeat(sheet, FeatData.BOON_SPELL_RECALL)) {
            label(gg, "Spell Recall: " + (sheet[Sheet.RECALL] > 0 ? "ready" : "used until long rest"),
                    left + 8, y + 22);
        }
        if (hit >= 0) {
            int spellId = rows.get(scroll + hit);
            java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
            tip.add(Component.literal(SpellData.NAME[spellId]));
            tip.add(line(SpellData.SCHOOL[spellId], net.minecraft.ChatFormatting.GRAY));
            if (!SpellData.ELEMENT[spellId].isEmpty()) {
                tip.add(line(capital(SpellData.ELEMENT[spellId]) + " damage", net.minecraft.ChatFormatting.GRAY));
            }
            // Flags at base 66 mark free spells; flags at base 65 mark whether the free use is
            // still ready.
            if (Sheet.spellBit(sheet, 66, spellId)) {
                boolean ready = Sheet.spellBit(sheet, 65, spellId);
                tip.add(line("Free once per long rest (" + (ready ? "ready" : "used") + ")", net.minecraft.ChatFormatting.GRAY));
            }
            for (String l : SpellData.DESC[spellId]) tip.add(line(l, net.minecraft.ChatFormatting.DARK_GRAY));
            String alwaysBy = always(sheet, spellId);
            // The last tooltip line follows the same rules mouseClicked applies: learn mode needs
            // no learn block, and preparing needs slot 70 on and a spell that is not always
            // prepared.
            if (learnMode) {
                String block = learnBlock(sheet, spellId);
                tip.add(block == null ? line("Click to learn", net.minecraft.ChatFormatting.YELLOW)
                        : line(block, net.minecraft.ChatFormatting.RED));
            } else if (!alwaysBy.isEmpty()) {
                tip.add(line("Always prepared (" + alwaysBy + ")", net.minecraft.ChatFormatting.GOLD));
            } else if (!prepare) {
                tip.add(line("Hold your focus in your main hand, or wear it (Trinkets), to prepare",
                        net.minecraft.ChatFormatting.RED));
            } else {
                tip.add(line(prepared(sheet, spellId) ? "Prepared. Click to remove it" : "Click to prepare",
                        net.minecraft.ChatFormatting.YELLOW));
            }
            gg.setComponentTooltipForNextFrame(font, tip, mx, my);
        }
    }

    /** What you already own: subclass, Fighting Style, class options by name, and feats. */
    private void drawOwnedFeats(GuiGraphicsExtractor gg, int[] sheet, int y) {
        // Subclass status: the name once chosen, the level before 3, and otherwise whether a
        // subclass is pending or not yet available.
        if (ClassData.subCount(sheet[Sheet.CLASS]) > 0) {
            label(gg, "Subclass: " + (sheet[Sheet.SUB] != 0
                            ? ClassData.subName(sheet[Sheet.CLASS], sheet[Sheet.SUB])
                            : sheet[Sheet.LEVEL] < 3 ? "at level 3"
                            : subPending(sheet) ? "not chosen" : "coming in a later update"),
                    left + 8, y);
            y += 11;
        }
        if (FeatData.hasFightingStyle(sheet[Sheet.CLASS])) {
            String styles = FeatData.styles(Sheet.feats(sheet));
            y = wrapped(gg, "Fighting Style: " + (styles.isEmpty() ? "none" : styles), left + 8, y, W - 16, LABEL, 2) + 3;
        }
        int cls = sheet[Sheet.CLASS];
        if (ClassData.optCount(cls) > 0) {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (int o = 0; o < ClassData.optCount(cls); o++) {
                // Bit o of slot 135 marks option o as owned.
                if ((sheet[Sheet.OPTS] >> o & 1) == 1) {
                    // Only the part before " (" is shown.
                    names.add(ClassData.OPT_NAME[cls][o].split(" \\(")[0]);
                }
            }
            y = wrapped(gg, ClassData.OPT_TITLE[cls] + ": " + (names.isEmpty() ? "none yet" : String.join(", ", names)),
                    left + 8, y, W - 16, LABEL, 3) + 3;
        }
        label(gg, "Your Feats", left + 8, y);
        y += 13;
        boolean any = false;
        for (int id = 0; id < FeatData.count(); id++) {
            // Styles are left out here because the Fighting Style line above already lists them.
            if (!Sheet.hasFeat(sheet, id) || FeatData.isStyle(id)) continue;
            any = true;
            // Feat 0 also lists the elements it covers.
            StringBuilder text = new StringBuilder(FeatData.NAME[id]);
            if (id == 0) {
                java.util.List<String> owned = new java.util.ArrayList<>();
                for (int e = 0; e < FeatData.ELEMENT.length; e++) {
                    if ((sheet[Sheet.ADEPT] & FeatData.ELEMENT_BIT[e]) != 0) {
                        owned.add(capital(FeatData.ELEMENT[e]));
                    }
                }
                text.append(": ").append(String.join(", ", owned));
            }
            y = wrapped(gg, text.toString(), left + 8, y, W - 16, LABEL, 2) + 1;
        }
        if (!any) label(gg, "None yet.", left + 8, y);
    }

    private void drawStyles(GuiGraphicsExtractor gg, int[] sheet, int mx, int my) {
        // The remaining count is shown only when more than one style is owed.
        labelCenter(gg, "Choose your Fighting Style"
                + (sheet[Sheet.STYLE_PENDING] > 1 ? "  \u00b7  " + sheet[Sheet.STYLE_PENDING] + " left" : ""),
                left + W / 2, top + 7);
        int listY = SUB_Y;
        int hit = rowAt(mx, my, listY, OPT_ROW_H, STYLE_COUNT);
        for (int i = 0; i < STYLE_COUNT; i++) {
            int feat = 8 + i;
            int y = top + listY + i * OPT_ROW_H;
            boolean taken = Sheet.hasFeat(sheet, feat);
            boolean sel = feat == styleSel;
            if (sel) {
                gg.fill(left + 7, y - 2, left + W - 7, y + OPT_ROW_H - 2, 0xFF8B8B8B);
            } else if (i == hit) {
                gg.fill(left + 7, y - 2, left + W - 7, y + OPT_ROW_H - 2, 0x30FFFFFF);
            }
            if (sel) gg.text(font, FeatData.NAME[feat], left + 10, y, 0xFFFFFFFF, true);
            else gg.text(font, FeatData.NAME[feat], left + 10, y, taken ? MUTED : LABEL, false);
            if (taken) gg.text(font, "Yours", left + W - 10 - font.width("Yours"), y, MUTED, false);
        }
        int ty = top + listY + STYLE_COUNT * OPT_ROW_H + 1;
        divider(gg, ty);
        ty += 5;
        // A confirmed preview wins over hover; hovering row i previews feat 8 + i.
        int view = styleSel >= 0 ? styleSel : hit >= 0 ? 8 + hit : -1;
        if (view < 0) {
            label(gg, "Pick the way you fight. You can learn", left + 8, ty);
            label(gg, "more styles as feats from level 4.", left + 8, ty + 10);
            return;
        }
        wrapped(gg, FeatData.DESC[view][0] + " " + FeatData.DESC[view][1], left + 8, ty, W - 16, LABEL, 4);
    }

    private void drawOptions(GuiGraphicsExtractor gg, int[] sheet, int mx, int my) {
        int cls = sheet[Sheet.CLASS];
        // All options are listed, owned and blocked ones included; blocked rows show their tag and
        // cannot be selected.
        int total = ClassData.optCount(cls);
        int pending = optPendingCount(sheet);
        labelCenter(gg, "Choose your " + ClassData.OPT_TITLE[cls]
                        + (pending > 1 ? "  \u00b7  " + pending + " left" : ""),
                left + W / 2, top + 7);
        // Clamped on every draw, so optScroll stays valid even if the option count drops.
        optScroll = Math.max(0, Math.min(optScroll, total - OPT_ROWS));
        // Hit rows are relative to the visible window; adding optScroll gives the option index.
        int hit = rowAt(mx, my, OPT_Y, OPT_ROW_H, Math.min(OPT_ROWS, total));
        for (int i = 0; i < Math.min(OPT_ROWS, total); i++) {
            int o = optScroll + i;
            int y = top + OPT_Y + i * OPT_ROW_H;
            String blocked = optBlock(sheet, o);
            boolean sel = o == optSel;
            if (sel) gg.fill(left + 7, y - 2, left + W - 7, y + OPT_ROW_H - 2, 0xFF8B8B8B);
            else if (i == hit && blocked == null) {
                gg.fill(left + 7, y - 2, left + W - 7, y + OPT_ROW_H - 2, 0x30FFFFFF);
            }
            if (sel) gg.text(font, ClassData.OPT_NAME[cls][o], left + 10, y, 0xFFFFFFFF, true);
            else gg.text(font, ClassData.OPT_NAME[cls][o], left + 10, y, blocked == null ? LABEL : MUTED, false);
            if (blocked != null) gg.text(font, blocked, left + W - 12 - font.width(blocked), y, MUTED, false);
        }
        if (total > OPT_ROWS) {
            int barY = top + OPT_Y - 2;
            int barH = OPT_ROWS * OPT_ROW_H - 1;
            int barX = left + W - 7;
            // The knob is at least 8 px tall and proportional to the visible share of the list.
            int knob = Math.max(8, barH * OPT_ROWS / total);
            int knobY = barY + (barH - knob) * optScroll / (total - OPT_ROWS);
            gg.fill(barX, barY, barX + 3, barY + barH, 0xFF555555);
            gg.fill(barX, knobY, barX + 3, knobY + knob, 0xFFC6C6C6);
        }
        int ty = top + OPT_Y + Math.min(OPT_ROWS, total) * OPT_ROW_H + 1;
        divider(gg, ty);
        ty += 5;
        int view = optSel >= 0 ? optSel : hit >= 0 ? hit + optScroll : -1;
        if (view < 0) {
            // Pending counts above one are shown as a number, for example "Pick 2."
            wrapped(gg, "Pick " + (pending == 1 ? "one" : pending) + ". Hover one to read it"
                    + (total > OPT_ROWS ? "; scroll for more." : "."), left + 8, ty, W - 16, LABEL, 3);
            return;
        }
        wrapped(gg, ClassData.OPT_DESC[cls][view][0] + " " + ClassData.OPT_DESC[cls][view][1],
                left + 8, ty, W - 16, LABEL, 4);
    }

    private void drawSubclass(GuiGraphicsExtractor gg, int[] sheet, int mx, int my) {
        int cls = sheet[Sheet.CLASS];
        int subs = ClassData.subCount(cls);
        labelCenter(gg, "Choose your subclass", left + W / 2, top + 7);
        int y0 = top + SUB_Y;
        // Hover updates the preview so you can weigh paths before committing.
        int hover = rowAt(mx, my, SUB_Y, SUB_ROW_H, subs);
        for (int sub = 1; sub <= subs; sub++) {
            int y = y0 + (sub - 1) * SUB_ROW_H;
            // Unready or TBD rows are drawn muted, get no hover highlight and ignore clicks.
            boolean ready = subChoosable(cls, sub);
            boolean selected = sub == subSel;
            if (selected) {
                gg.fill(left + 7, y - 2, left + W - 7, y + SUB_ROW_H - 2, 0xFF8B8B8B);
            } else if (sub - 1 == hover && ready) {
                gg.fill(left + 7, y - 2, left + W - 7, y + SUB_ROW_H - 2, 0x30FFFFFF);
            }
            String name = ClassData.SUB_NAME[cls][sub];
            if (selected) gg.text(font, name, left + 10, y, 0xFFFFFFFF, true);
            else gg.text(font, name, left + 10, y, ready ? LABEL : MUTED, false);
            // Tag priority: TBD before unfinished ("coming"), then "HB" for subclasses flagged in
            // SUB_HB.
            String tag = ClassData.SUB_TBD[cls][sub] ? "TBD"
                    : !ClassData.SUB_READY[cls][sub] ? "coming"
                    : ClassData.SUB_HB[cls][sub] ? "HB" : "";
            if (!tag.isEmpty()) {
                gg.text(font, tag, left + W - 10 - font.width(tag), y, MUTED, false);
            }
        }
        int y = y0 + subs * SUB_ROW_H + 2;
        divider(gg, y);
        y += 6;
        // A clicked subclass holds the preview; without one, hovering previews that row (hover + 1
        // as the id).
        int view = subSel > 0 ? subSel : (hover >= 0 ? hover + 1 : 0);
        if (view <= 0) {
            labelCenter(gg, "Pick the path your " + ClassData.NAME[cls] + " follows.", left + W / 2, y + 8);
            labelCenter(gg, "Click one to read its features.", left + W / 2, y + 19);
            return;
        }
        // Features are listed by name; hovering one of the selected subclass shows its details.
        int x = left + 8;
        int colW = W - 16;
        // Features stop 32 px above the bottom edge, above the confirm button row.
        int bottom = top + H - 32;
        gg.text(font, ClassData.SUB_NAME[cls][view], x, y, 0xFF000000 | darker(ClassData.COLOR[cls]), false);
        y += 12;
        y = wrapped(gg, ClassData.SUB_SUMMARY[cls][view], x, y, colW, MUTED, 2) + 3;
        String[] features = ClassData.SUB_FEATURES[cls][view];
        int hitFeat = -1;
        String mark = "\u2022 ";
        int markW = font.width(mark);
        for (int i = 0; i < features.length; i++) {
            String[] parts = traitParts(features[i]);
            var lines = font.split(net.minecraft.network.chat.FormattedText.of(parts[0]), colW - markW);
            int h = lines.size() * 10;
            // Features that no longer fit above the bottom are left out.
            if (y + h > bottom - 11) break;
            // Feature details are shown only for the clicked subclass, not for a hover preview,
            // and only for features that have details.
            boolean featureHovered = subSel == view && !parts[1].isEmpty()
                    && mx >= x - 1 && mx < x + colW && my >= y - 1 && my < y + h;
            if (featureHovered) {
                hitFeat = i;
                gg.fill(x - 1, y - 1, x + colW, y + h - 1, 0x30FFFFFF);
            }
            gg.text(font, mark, x, y, LABEL, false);
            for (var l : lines) {
                gg.text(font, l, x + markW, y, LABEL, false);
                y += 10;
            }
            y += 1;
        }
        gg.text(font, subSel == view ? "Hover a feature for details." : "Click it to read the features.",
                x, y + 2, MUTED, false);
        if (hitFeat >= 0) {
            String[] parts = traitParts(features[hitFeat]);
            java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
            tip.add(Component.literal(parts[0]).withStyle(net.minecraft.ChatFormatting.GOLD));
            for (var l : font.split(net.minecraft.network.chat.FormattedText.of(parts[1]), 200)) {
                StringBuilder sb = new StringBuilder();
                l.accept((ii, st, cp) -> { sb.appendCodePoint(cp); return true; });
                tip.add(line(sb.toString(), net.minecraft.ChatFormatting.GRAY));
            }
            gg.setComponentTooltipForNextFrame(font, tip, mx, my);
        }
    }

    private void drawLevel(GuiGraphicsExtractor gg, int[] sheet, int mx, int my) {
        int cx = left + W / 2;
        // Same priority as initLevel, so the drawn picker always matches the button that exists.
        if (stylePending(sheet)) {
            drawStyles(gg, sheet, mx, my);
            return;
        }
        if (optPending(sheet)) {
            drawOptions(gg, sheet, mx, my);
            return;
        }
        if (subPending(sheet)) {
            drawSubclass(gg, sheet, mx, my);
            return;
        }
        label(gg, "Level Up", left + 8, top + 7);
        if (sheet[Sheet.ASI] <= 0) {
            // With nothing waiting, the next improvement level is shown, or a closing line when
            // nextAsi finds none.
            int asi = nextAsi(sheet[Sheet.LEVEL], sheet[Sheet.CLASS]);
            labelCenter(gg, "No choices waiting.", cx, top + 30);
            if (asi > 0) {
                labelCenter(gg, "Your next Ability Score Improvement", cx, top + 44);
                labelCenter(gg, "or feat comes at level " + asi + ".", cx, top + 55);
            } else labelCenter(gg, "You've made every choice there is.", cx, top + 44);
            divider(gg, top + 72);
            drawOwnedFeats(gg, sheet, top + 80);
            return;
        }
        labelRight(gg, sheet[Sheet.ASI] == 1 ? "1 choice" : sheet[Sheet.ASI] + " choices",
                left + W - 8, top + 7);
        if (!featMode) {
            // Each score shown with the points spent on it so far.
            int ay = top + ASI_Y;
            for (int a = 0; a < 6; a++) {
                int x = abilityX(a);
                // The hover area spans the cell's full 42 px, the same area mouseClicked uses for
                // left and right clicks.
                boolean hover = mx >= x && mx < x + 26 && my >= ay && my < ay + 42;
                abilityColumn(gg, a, sheet[Sheet.STATS + a] + asiPts[a], ay, asiPts[a] > 0 || hover);
            }
            labelCenter(gg, "Points to spend: " + (2 - asiSpent()), cx, top + 118);
            labelCenter(gg, "Use + and - under each ability.", cx, top + 134);
            labelCenter(gg, "+2 to one, or +1 to two (max 20).", cx, top + 146);
            if (asiSpent() == 2) labelCenter(gg, "Press Confirm to keep it.", cx, top + 162);
            return;
        }
        java.util.List<Integer> feats = featRows(sheet);
        // Clamped so that the last page of feats fills the view; with fewer feats than FEAT_ROWS
        // scroll stays at 0.
        featScroll = Math.max(0, Math.min(featScroll, feats.size() - FEAT_ROWS));
        int shown = Math.min(FEAT_ROWS, feats.size() - featScroll);
        int hit = rowAt(mx, my, FEAT_Y, FEAT_ROW_H, shown);
        int hover = hit >= 0 ? feats.get(featScroll + hit) : -1;
        for (int i = 0; i < shown; i++) {
            int feat = feats.get(featScroll + i);
            int y = top + FEAT_Y + i * FEAT_ROW_H;
            String[] missing = featBlock(sheet, feat);
            boolean sel = feat == featSel;
            if (sel) gg.fill(left + 7, y - 2, left + W - 7, y + FEAT_ROW_H - 2, 0xFF8B8B8B);
            else if (feat == hover) {
                gg.fill(left + 7, y - 2, left + W - 7, y + FEAT_ROW_H - 2, 0x30FFFFFF);
            }
            if (sel) gg.text(font, FeatData.NAME[feat], left + 10, y, 0xFFFFFFFF, true);
            else gg.text(font, FeatData.NAME[feat], left + 10, y, missing == null ? LABEL : MUTED, false);
            // The blocker's short tag, or whether the feat's +1 can still apply.
            String right = missing != null ? missing[0]
                    : !FeatData.plusOne(feat) ? ""
                    : nextAbility(sheet, feat, -1) >= 0 ? "+1" : "no +1";
            // The selected row is drawn white with a shadow to stand out on the darker fill.
            if (sel) gg.text(font, right, left + W - 15 - font.width(right), y, 0xFFFFFFFF, true);
            else gg.text(font, right, left + W - 15 - font.width(right), y, missing == null ? LABEL : MUTED, false);
        }
        if (feats.size() > FEAT_ROWS) {
            int barY = top + FEAT_Y - 2;
            int barH = FEAT_ROWS * FEAT_ROW_H - 1;
            int barX = left + W - 11;
            slot(gg, barX, barY, 6, barH, false);
            int knob = Math.max(10, barH * FEAT_ROWS / feats.size());
            int knobY = barY + (barH - knob) * featScroll / (feats.size() - FEAT_ROWS);
            gg.fill(barX + 1, knobY, barX + 5, knobY + knob, 0xFFFFFFFF);
            gg.fill(barX + 2, knobY + 1, barX + 5, knobY + knob, 0xFF555555);
            gg.fill(barX + 2, knobY + 1, barX + 4, knobY + knob - 1, 0xFFC6C6C6);
        }
        int ty = top + FEAT_Y + FEAT_ROWS * FEAT_ROW_H + 1;
        divider(gg, ty);
        ty += 5;
        // The clicked feat takes priority over the hovered one for the detail panel.
        int view = featSel >= 0 ? featSel : hover;
        if (view < 0) {
            label(gg, "Pick a feat to read what it does.", left + 8, ty);
            return;
        }
        String[] blocked = featBlock(sheet, view);
        // A blocked feat gets one line fewer of description, to leave room for the reason below
        // it.
        int nextY = wrapped(gg, FeatData.DESC[view][0] + " " + FeatData.DESC[view][1], left + 8, ty, W - 16,
                LABEL, blocked != null ? 2 : 3);
        if (blocked != null) {
            gg.text(font, blocked[1], left + 8, nextY, MUTED, false);
        } else if (FeatData.plusOne(view) && nextAbility(sheet, view, -1) < 0) {
            gg.text(font, "Its abilities are maxed: taken without the +1.", left + 8, nextY, MUTED, false);
        }
    }

    private int saveRowsY = -1;
    /**
     * Indexed by ability, in the same order as the rows below.
     */
    private static final String[] SAVE_USES = {
            "Levitation", "Explosions (half damage), Slowness",
            "Poison, Wither, Hunger, Nausea, Weakness, Mining Fatigue",
            "Nothing yet", "Blindness, Darkness", "Nothing yet"
    };

    /**
     * The modifier plus proficiency (slot 12) when Sheet.saveProficient accepts the class and slot
     * 111.
     */
    private static int saveBonus(int[] sheet, int ability) {
        return Sheet.mod(sheet[Sheet.STATS + ability])
                + (Sheet.saveProficient(sheet[Sheet.CLASS], sheet[Sheet.RESIL], ability)
                ? sheet[Sheet.PROF] : 0);
    }

    private void drawSheet(GuiGraphicsExtractor gg, int[] sheet, int mx, int my) {
        // Draws the main sheet: a title line with a race tooltip, the ability row, vital numbers,
        // a class-specific block, then per-ability effects with save bonuses and a hover tooltip
        // of success chances.
        int cls = sheet[Sheet.CLASS];
        int level = sheet[Sheet.LEVEL];
        String name = minecraft.player != null ? minecraft.player.getName().getString() : "Adventurer";
        label(gg, name, left + 8, top + 7);
        String clsName = ClassData.name(cls);
        String sub = ClassData.subName(cls, sheet[Sheet.SUB]);
        // The subclass prefixes the class name only when it is 60 px wide or less, so long names
        // don't crowd the line.
        if (!sub.isEmpty() && font.width(sub) <= 60) clsName = sub + " " + clsName;
        int race = sheet[Sheet.RACE];
        if (Race.valid(race)) clsName = Race.NAME[race] + " " + clsName;
        String classLine = "Level " + level + " " + clsName;
        // Falls back to "Lv" when the full line would collide with the player name on the left.
        if (font.width(classLine) > W - 24 - font.width(name)) classLine = "Lv " + level + " " + clsName;
        int hoverX = left + W - 8 - font.width(classLine);
        labelRight(gg, classLine, left + W - 8, top + 7);
        // Hovering the class line with a valid race shows the race, its height (slot 113), the
        // detailed traits, the racial ability and the background.
        if (Race.valid(race) && mx >= hoverX && mx < left + W - 8 && my >= top + 6 && my < top + 16) {
            java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
            tip.add(Component.literal(Race.NAME[race] + " \u00b7 " + Race.feet(sheet[Sheet.HEIGHT])
                    + " \u00b7 Speed " + Race.speedFt(race) + " ft").withStyle(net.minecraft.ChatFormatting.GOLD));
            for (String t : Race.traits(race)) {
                String[] p = traitParts(t);
                if (!p[1].isEmpty()) tip.add(line("\u2022 " + p[0], net.minecraft.ChatFormatting.GRAY));
            }
            // The racial ability line appears only when it has a per-rest maximum (slot 115); slot
            // 114 holds the uses left and slot 116 marks it active.
            if (sheet[Sheet.RUSES_MAX] > 0) {
                tip.add(line(Race.abilityName(race) + " (G): " + sheet[Sheet.RUSES]
                        + "/" + sheet[Sheet.RUSES_MAX] + " per long rest"
                        + (sheet[Sheet.RTIMER] > 0 ? ", active" : ""), net.minecraft.ChatFormatting.WHITE));
            }
            if (Background.valid(sheet[Sheet.BG])) {
                // For background 5 the chosen spell list is decoded with Background.option from
                // the same stored value.
                int bg = Background.id(sheet[Sheet.BG]);
                tip.add(Component.literal("Background: " + Background.NAME[bg] + " \u00b7 "
                        + Background.FEAT[bg]
                        + (bg == 5 ? " (" + Background.MI_LIST[Background.option(sheet[Sheet.BG])] + ")" : ""))
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
                for (String t : Background.TRAITS[bg]) {
                    tip.add(line("\u2022 " + traitParts(t)[0], net.minecraft.ChatFormatting.GRAY));
                }
            }
            gg.setComponentTooltipForNextFrame(font, tip, mx, my);
        }

        int rowY = top + 22;
        for (int i = 0; i < 6; i++) abilityColumn(gg, i, sheet[Sheet.STATS + i], rowY, false);
        divider(gg, top + 68);
        int y = top + 74;
        int maxHp = sheet[Sheet.HP_MAX];
        // Health is shown with whole hearts at two points each, using integer division: 25 shows
        // 12 hearts.
        label(gg, "Max Health " + maxHp + " (" + (maxHp / 2) + " hearts)", left + 8, y);
        // Level 20 has no next threshold, so XP shows Max.
        labelRight(gg, level >= 20 ? "XP: Max" : "XP " + sheet[Sheet.XP] + "/" + sheet[Sheet.NEXT],
                left + W - 8, y);
        y += 11;
        label(gg, "Proficiency " + Sheet.signed(sheet[Sheet.PROF]), left + 8, y);
        if (caster(sheet)) {
            labelRight(gg, "Spell DC " + sheet[Sheet.DC] + "  Attack " + Sheet.signed(sheet[Sheet.ATK]),
                    left + W - 8, y);
            y += 11;
            // Slots left and maximum for each spell level, on up to two lines.
            StringBuilder slots = new StringBuilder("Slots");
            for (int l = 0; l < 9; l++) {
                if (sheet[Sheet.SLOT_MAX + l] > 0) {
                    slots.append("  ").append(ROMAN[l + 1]).append(":")
                            .append(sheet[Sheet.SLOT + l]).append("/").append(sheet[Sheet.SLOT_MAX + l]);
                }
            }
            wrapped(gg, slots.toString(), left + 8, y, W - 16, LABEL, 2);
        } else if (cls == 2) {
            // Class 2 gets resource counters in place of spell lines; Indomitable shows only once
            // it has a maximum above 0.
            if (sheet[Sheet.INDOM_MAX] > 0) {
                labelRight(gg, "Indomitable " + sheet[Sheet.INDOM] + "/" + sheet[Sheet.INDOM_MAX],
                        left + W - 8, y);
            }
            y += 11;
            label(gg, "Second Wind " + sheet[Sheet.SW] + "/" + sheet[Sheet.SW_MAX] + " (R)", left + 8, y);
            if (sheet[Sheet.AS_MAX] > 0) {
                labelRight(gg, "Action Surge " + sheet[Sheet.AS] + "/" + sheet[Sheet.AS_MAX] + " (Y)",
                        left + W - 8, y);
            }
            y += 11;
            String styles = FeatData.styles(Sheet.feats(sheet));
            String line = styles.isEmpty() ? "Fighting Style: choose on Level Up" : "Style: " + styles;
            gg.text(font, font.plainSubstrByWidth(line, W - 16), left + 8, y, styles.isEmpty() ? MUTED : LABEL, false);
        }

        // The effects block starts at a fixed y, whichever middle block was drawn.
        y = top + 120;
        divider(gg, y);
        y += 6;
        label(gg, "Ability Effects (8 = vanilla)", left + 8, y);
        labelRight(gg, "Save", left + W - 8, y);
        y += 13;
        saveRowsY = y;
        int strR = Sheet.rel(sheet[Sheet.STATS]), dexR = Sheet.rel(sheet[Sheet.STATS + 1]),
                conR = Sheet.rel(sheet[Sheet.STATS + 2]);
        int intMod = Sheet.mod(sheet[Sheet.STATS + 3]), chaR = Sheet.rel(sheet[Sheet.STATS + 5]);
        // The ability index this class casts with (3 INT, 4 WIS, 5 CHA), or -1.
        int cast = SpellLists.listClass(cls, sheet[Sheet.SUB]) == 0 ? -1
                : cls == 1 || cls == 4 ? 3 : ClassData.CAST_ABILITY[cls];
        // The casting ability's row shows its modifier as the spell bonus instead of its usual
        // effect.
        String spellLine = cast < 0 ? "" : "Spell DC and attack "
                + Sheet.signed(Sheet.mod(sheet[Sheet.STATS + cast]));
        // Effects scale with Sheet.rel. Example: strR 2 gives melee +1.0 and mining +16%; chaR 1
        // gives villager prices -7%. Class 1 gets a charm line under CHA instead of prices.
        String[][] rows = {
                {"STR", "Melee " + String.format("%+.1f", 0.5 * strR) + ", mining " + pct(8.0 * strR)},
                {"DEX", "Speed " + pct(2.0 * dexR) + ", ranged " + pct(6.0 * dexR)},
                {"CON", "Max health " + Sheet.signed(conR) + " (hearts)"},
                {"INT", cast == 3 ? spellLine : "No effect for your class"},
                {"WIS", cast == 4 ? spellLine : "Vs blindness, darkness"},
                {"CHA", cast == 5 ? spellLine
                        : cls == 1 ? "Charm magic (no haggling)" : "Villager prices " + pct(-7.0 * chaR)}
        };
        int hitRow = -1;
        for (int i = 0; i < 6; i++) {
            label(gg, rows[i][0], left + 8, y);
            label(gg, rows[i][1], left + 36, y);
            boolean proficient = Sheet.saveProficient(cls, sheet[Sheet.RESIL], i);
            // A dot marks proficient saves, which are also drawn in green.
            String bonus = Sheet.signed(saveBonus(sheet, i)) + (proficient ? " \u25cf" : "");
            int bx = left + W - 8 - font.width(bonus);
            // The hover area starts 2 px left of the bonus text and runs to the window edge, one
            // row tall.
            boolean hover = mx >= bx - 2 && mx < left + W - 6 && my >= y - 1 && my < y + 10;
            if (hover) {
                hitRow = i;
                gg.fill(bx - 2, y - 2, left + W - 6, y + 9, 0x30FFFFFF);
            }
            gg.text(font, bonus, bx, y, proficient ? 0xFF2A5A2A : LABEL, false);
            y += 11;
        }
        if (hitRow >= 0) {
            int a = hitRow;
            int bonus = saveBonus(sheet, a);
            java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
            tip.add(Component.literal(Sheet.ABILITY_NAME[a] + " saving throw " + Sheet.signed(bonus)));
            tip.add(line("d20 " + Sheet.signed(Sheet.mod(sheet[Sheet.STATS + a])) + " " + Sheet.ABILITY[a]
                    + (Sheet.saveProficient(cls, sheet[Sheet.RESIL], a)
                            ? " " + Sheet.signed(sheet[Sheet.PROF]) + " proficiency" : ""),
                    net.minecraft.ChatFormatting.GRAY));
            tip.add(line("Chance to succeed:", net.minecraft.ChatFormatting.GRAY));
            // Success chances come from Sheet.saveChance for the same bonus against a fixed set of
            // DCs.
            tip.add(line("  DC 10: " + Sheet.saveChance(bonus, 10) + "%   DC 12: " + Sheet.saveChance(bonus, 12)
                    + "%   DC 13: " + Sheet.saveChance(bonus, 13) + "%", net.minecraft.ChatFormatting.WHITE));
            tip.add(line("  DC 14: " + Sheet.saveChance(bonus, 14) + "%   DC 15: " + Sheet.saveChance(bonus, 15)
                    + "%   DC 17: " + Sheet.saveChance(bonus, 17) + "%", net.minecraft.ChatFormatting.WHITE));
            tip.add(line("Against: " + SAVE_USES[a], net.minecraft.ChatFormatting.GRAY));
            tip.add(line("Tougher creatures raise the DC (+2 elite, +4 boss).", net.minecraft.ChatFormatting.DARK_GRAY));
            if (cls == 2) {
                // Fighter features that help after a failed save.
                java.util.List<String> after = new java.util.ArrayList<>();
                // Lists the features available to class 2 after a failed save, gated by subclass
                // and level; the line is omitted when none apply yet.
                if (sheet[Sheet.SUB] == 1 && level >= 10) after.add("Heroic Inspiration");
                if (level >= 2) after.add("Tactical Mind (+1d10)");
                if (level >= 9) after.add("Indomitable " + sheet[Sheet.INDOM] + "/" + sheet[Sheet.INDOM_MAX]);
                if (!after.isEmpty()) {
                    tip.add(line("Failed saves: " + String.join(", ", after), net.minecraft.ChatFormatting.GOLD));
                }
            }
            gg.setComponentTooltipForNextFrame(font, tip, mx, my);
        }
    }

    private void drawCreation(GuiGraphicsExtractor gg, int[] sheet, int mx, int my) {
        labelCenter(gg, "Create Your Character", left + W / 2, top + 7);
        // Before the roll only instructions are drawn; the Roll button comes from init.
        if (sheet[Sheet.HAS_SETS] == 0) {
            divider(gg, top + 20);
            labelCenter(gg, "Roll your six ability scores.", left + W / 2, top + 32);
            labelCenter(gg, "Each is 4d6, 1s re-rolled,", left + W / 2, top + 50);
            labelCenter(gg, "with the lowest die dropped.", left + W / 2, top + 61);
            labelCenter(gg, "You get three sets and keep one.", left + W / 2, top + 79);
            return;
        }
        // Each set's values stay in roll order here, and the total helps compare sets.
        if (chosenSet < 0) {
            labelCenter(gg, "Pick one set. Its numbers stay together.", left + W / 2, top + 22);
            for (int s = 0; s < 3; s++) {
                int y = setRowY(s);
                int total = 0;
                for (int a = 0; a < 6; a++) total += sheet[Sheet.SETS + s * 6 + a];
                label(gg, "Set " + (s + 1), left + 8, y);
                labelRight(gg, "Total " + total, left + W - 68, y);
                for (int a = 0; a < 6; a++) {
                    int sx = left + 8 + a * 24;
                    slot(gg, sx, y + 10, 20, 20, false);
                    slotNumber(gg, Integer.toString(sheet[Sheet.SETS + s * 6 + a]), sx + 10, y + 16);
                }
            }
            return;
        }
        labelCenter(gg, "Set " + (chosenSet + 1) + ": click two abilities to swap", left + W / 2, top + 22);
        int rowY = top + 36;
        for (int i = 0; i < 6; i++) {
            // Shows the chosen set's values through perm, so a swap shows up immediately. The
            // picked ability and the hovered slot are highlighted.
            int x = abilityX(i);
            boolean hover = mx >= x && mx < x + 26 && my >= rowY + 10 && my < rowY + 10 + 20;
            abilityColumn(gg, i, sheet[Sheet.SETS + chosenSet * 6 + perm[i]], rowY, i == picked || hover);
        }
        // Previews level 1 health from the value now under CON. With no class yet, class 1 stands
        // in through Math.max.
        labelCenter(gg, "Starting health: "
                + hpFor(sheet[Sheet.SETS + chosenSet * 6 + perm[2]], Math.max(1, chosenClass), 1),
                left + W / 2, top + 86);
        divider(gg, top + 100);
        labelCenter(gg, "Put your best scores where your class", left + W / 2, top + 112);
        labelCenter(gg, "needs them: STR or DEX to fight, INT, WIS", left + W / 2, top + 123);
        labelCenter(gg, "or CHA to cast, CON for health.", left + W / 2, top + 134);
        labelCenter(gg, "Next, choose your class.", left + W / 2, top + 156);
    }

    private void click() {
        Button.playButtonClickSound(minecraft.getSoundManager());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The race window has a slider in it; nothing else scrolls there.
        if (showingRace(sheet())) return super.mouseScrolled(mx, my, sx, sy);
        // Scroll priority: the race page passes scrolling to the slider, then options, feats and
        // the spell list each handle their own; scrolling up lowers the first visible row.
        if (created() && page == PAGE_LEVEL && optPending(sheet())) {
            // When there are fewer options than visible rows the upper bound is negative, and the
            // outer max keeps optScroll at 0.
            optScroll = Math.max(0, Math.min(ClassData.optCount(sheet()[1]) - OPT_ROWS,
                    optScroll - (int) Math.signum(sy)));
            return true;
        }
        // Feat scrolling works only on the feat half, with no style or subclass picker showing,
        // because those pickers cover it.
        if (created() && page == PAGE_LEVEL && featMode && !stylePending(sheet()) && !subPending(sheet())) {
            featScroll = Math.max(0, Math.min(Math.max(0, featRows(sheet()).size() - FEAT_ROWS),
                    featScroll - (int) Math.signum(sy)));
            return true;
        }
        if (created() && page == PAGE_BOOK) {
            scroll = Math.max(0, Math.min(Math.max(0, bookRows(sheet()).size() - ROWS), scroll - (int) Math.signum(sy)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean dbl) {
        int[] sheet = sheet();
        // The race and background pages hold only widgets, so clicks go straight to them.
        if (showingRace(sheet)) return super.mouseClicked(event, dbl); // slider only
        if (showingBackground(sheet)) return super.mouseClicked(event, dbl); // buttons only
        if (created() && page == PAGE_BOOK) {
            List<Integer> rows = bookRows(sheet);
            // Hit-tests only the rows actually drawn, using the same count as drawBook.
            int hit = rowAt(event.x(), event.y(), LIST_Y, ROW_H, Math.max(0, Math.min(ROWS, rows.size() - scroll)));
            if (hit >= 0) {
                int spellId = rows.get(scroll + hit);
                // Learn mode sends request 6 when the spell can be learned; otherwise request 7
                // toggles preparation, allowed only while slot 70 is on and the spell is not
                // always prepared. A hit row consumes the click either way.
                boolean can = learnMode
                        ? learnBlock(sheet, spellId) == null
                        : sheet[Sheet.BOOK_HELD] == 1 && always(sheet, spellId).isEmpty();
                if (can) {
                    IxmeLixClient.send(learnMode ? Net.ActionPayload.LEARN : Net.ActionPayload.PREPARE, spellId);
                    click();
                }
                return true;
            }
        }
        if (created() && page == PAGE_LEVEL && optPending(sheet)) {
            // Only the first OPT_ROWS options are visible, and optScroll maps the hit row to an
            // option index.
            int shown = Math.min(OPT_ROWS, ClassData.optCount(sheet[Sheet.CLASS]));
            int hit = rowAt(event.x(), event.y(), OPT_Y, OPT_ROW_H, shown);
            if (hit >= 0) {
                int o = hit + optScroll;
                if (optBlock(sheet, o) == null) {
                    // Clicking the selected option again clears the selection; blocked rows
                    // consume the click without changing anything.
                    optSel = optSel == o ? -1 : o;
                    click();
                    rebuildWidgets();
                }
                return true;
            }
        }
        // Matches the drawn priority: subclass rows only count when no style or option is pending.
        if (created() && page == PAGE_LEVEL && !stylePending(sheet)
                && !optPending(sheet) && subPending(sheet)) {
            int cls = sheet[Sheet.CLASS];
            int hit = rowAt(event.x(), event.y(), SUB_Y, SUB_ROW_H, ClassData.subCount(cls));
            // Unready rows fall through without consuming the click.
            if (hit >= 0 && subChoosable(cls, hit + 1)) {
                subSel = subSel == hit + 1 ? 0 : hit + 1; // preview; the button confirms
                click();
                rebuildWidgets();
                return true;
            }
        }
        if (created() && page == PAGE_LEVEL && stylePending(sheet)) {
            // Style rows use SUB_Y and OPT_ROW_H, the same values drawStyles uses to lay them out.
            int hit = rowAt(event.x(), event.y(), SUB_Y, OPT_ROW_H, STYLE_COUNT);
            if (hit >= 0) {
                int feat = 8 + hit;
                // A style you already have cannot be picked again.
                if (!Sheet.hasFeat(sheet, feat)) {
                    styleSel = feat == styleSel ? -1 : feat;
                    click();
                    rebuildWidgets();
                }
                return true;
            }
        }
        // The ability and feat halves take clicks only when no picker covers the page and slot 62
        // shows choices.
        if (created() && page == PAGE_LEVEL && !stylePending(sheet) && !optPending(sheet) && !subPending(sheet)
                && sheet[Sheet.ASI] > 0) {
            if (!featMode) {
                int ay = top + ASI_Y;
                for (int a = 0; a < 6; a++) {
                    int x = abilityX(a);
                    if (event.x() < x || event.x() >= x + 26 || event.y() < ay || event.y() >= ay + 42) continue;
                    // A right click (button 1) takes a point back and any other button adds one;
                    // the click sound plays only when the change went through.
                    if (adjustAsi(a, event.button() == 1 ? -1 : 1)) click();
                    return true;
                }
            } else {
                List<Integer> feats = featRows(sheet);
                int hit = rowAt(event.x(), event.y(), FEAT_Y, FEAT_ROW_H, Math.min(FEAT_ROWS, feats.size() - featScroll));
                if (hit >= 0) {
                    int feat = feats.get(featScroll + hit);
                    // Selecting a different feat resets its ability and element, so initLevel
                    // picks fresh defaults for it.
                    featSel = feat == featSel ? -1 : feat;
                    featAbility = -1;
                    featElement = -1;
                    click();
                    rebuildWidgets();
                    return true;
                }
            }
        }
        // Swapping two abilities of the chosen set.
        if (!created() && chosenSet >= 0 && step == STEP_ARRANGE) {
            // Same row geometry as drawCreation. The first click marks an ability and the second
            // swaps the perm entries; clicking the same ability twice swaps it with itself, which
            // just clears the mark.
            int rowY = top + 36;
            for (int i = 0; i < 6; i++) {
                int x = abilityX(i);
                if (event.x() < x || event.x() >= x + 26 || event.y() < rowY + 10 || event.y() >= rowY + 10 + 20) {
                    continue;
                }
                if (picked < 0) picked = i;
                else {
                    int swap = perm[picked];
                    perm[picked] = perm[i];
                    perm[i] = swap;
                    picked = -1;
                }
                return true;
            }
        }
        // Anything not handled above goes to the widgets.
        return super.mouseClicked(event, dbl);
    }
}
