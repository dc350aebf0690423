/*
 * Runs a spellcasting class kit: two per-player resource counters, one boolean state slot with its
 * countdown timer, and several scoreboard values tie its features together. The ability dispatches
 * by index to the timed buff, to converting between spell slots and points, to subclass handling
 * or to the Metamagic cycle. Each tick counts the timer down and mirrors the buff's state into two
 * flag scores, and stats clears those flags once the class no longer applies. The short-rest
 * refund is gated by a flag bit that only the long rest clears.
 */
package dev.ixmelix;

import net.minecraft.server.level.ServerPlayer;

/**
 * Sorcerer as a ClassKit. Resource 0 = Sorcery Points, resource 1 = Innate Sorcery uses.
 * Innate Sorcery opens a 1-minute window: +1 spell save DC and advantage on spell attacks.
 * Font of Magic converts slots to points and points into a missing slot; Metamagic cycles through
 * the options picked on the Level Up page; Sorcerous Restoration refunds half the level in
 * Sorcery Points on a short rest.
 */
final class Sorcerer implements ClassKit {
	/**
	 * Index of the state slot (and its shared timer) that marks the timed buff as running.
	 */
	static final int INNATE = 0;
	/** One Sorcerous Restoration per long rest (short rest, level 5+). */
	private static final int FLAG_RESTORED = 1 << 1;

	/**
	 * Indexed by slot level 1 to 5; index 0 is a placeholder so SLOT_COST[s] lines up with the
	 * loop in pointsToSlot.
	 */
	static final int[] SLOT_COST = new int[]{0, 2, 3, 5, 6, 7};

	/**
	 * Both checks are needed: the state slot alone is not tied to the class, so class id 8 must
	 * also match.
	 */
	static boolean active(ServerPlayer p) {
		return Classes.is(p, 8) && Classes.state(p, INNATE);
	}

	@Override
	public int resMax(ServerPlayer p, int id, int level, int sub) {
		return switch (id) {
			// Levels 0 and 1 give 0, while from level 2 the points equal the level.
			case 0 -> level >= 2 ? level : 0; // Sorcery Points: none below 2
			case 1 -> 2; // Innate Sorcery uses
			default -> SubclassFeatures.resMax(p, 8, id, level, sub);
		};
	}

	/** Status for the HUD (bit0 Innate Sorcery running, bits1-3 active Metamagic). */
	@Override
	public int state(ServerPlayer p) {
		// Packs the result: if the buff is running and dnd.mm is 3, this gives 1 | (3 << 1) = 7.
		// Clamping dnd.mm to 0..7 keeps it within three bits.
		return (Classes.state(p, INNATE) ? 1 : 0)
				| (Math.max(0, Math.min(7, Classes.score(p, "dnd.mm"))) << 1);
	}

	@Override
	public void ability(ServerPlayer p, int idx) {
		int lv = Classes.level(p);
		if (idx == 1) { // Innate Sorcery (1 min)
			if (active(p)) {
				Classes.tell(p, "Innate Sorcery is already running (" + Classes.timer(p) / 20 + " s).", 0xFF8AE0);
				return;
			}
			// Free uses are spent first. At level 7+ the buff can instead cost two points, and
			// spend's boolean result decides whether that payment went through.
			if (Classes.res(p, 1) > 0) {
				Classes.spend(p, 1, 1);
			} else if (lv < 7 || !Classes.spend(p, 0, 2)) {
				// Out of uses and no Sorcery Incarnate payment possible.
				Classes.spendOrSay(p, 1, 1);
				return;
			} else {
				Classes.tell(p, "Sorcery Incarnate: 2 sorcery points", 0xFF8AE0);
			}
			Classes.setState(p, INNATE, true);
			// Sets 1200 ticks, one minute at 20 ticks per second, matching the division by 20 in
			// the message above.
			Classes.setTimer(p, 20 * 60);
			IxmeLix.runFunction(p, "dnd:class/sorcerer/innate");
			Classes.tell(p, "\u2742 Innate Sorcery: +1 spell save DC, advantage on spell attacks (1 minute)", 0xFF6AD5);
		} else if (idx == 2) { // Font of Magic (level 2+): sneak reverses the direction
			if (lv < 2) {
				Classes.tell(p, "Font of Magic unlocks at level 2.", 0xAAAAAA);
				return;
			}
			// Sneaking turns slots into points; otherwise points become a slot.
			if (p.isShiftKeyDown() || p.isCrouching()) {
				slotToPoints(p);
			} else {
				pointsToSlot(p);
			}
		} else if (Classes.sub(p) > 0 && SubclassFeatures.handlesB(p)) {
			SubclassFeatures.ability(p, 8, idx);
		} else { // Metamagic: cycle the active option through the picks (none -> each pick -> none).
			cycleMetamagic(p);
		}
	}

	// Font of Magic: the lowest non-empty slot becomes points, up to the track ceiling.
	static void slotToPoints(ServerPlayer p) {
		int cap = Classes.resMax(p, 0);
		// Headroom below the cap. A level-3 slot with only 2 points of headroom gains just 2
		// points, yet the whole slot is still spent.
		int gain = cap - Classes.res(p, 0);
		for (int s = 1; s <= 9; s++) {
			// Takes the lowest slot level that has a slot, checking levels 1 through 9.
			if (Classes.score(p, "dnd.slot" + s) > 0) {
				if (gain <= 0) {
					Classes.tell(p, "Your sorcery points are full.", 0xAAAAAA);
					return;
				}
				Classes.set(p, "dnd.slot" + s, Classes.score(p, "dnd.slot" + s) - 1);
				SorcererOrigins.resync(p);
				Classes.setRes(p, 0, Classes.res(p, 0) + Math.min(gain, s));
				IxmeLix.runFunction(p, "dnd:class/sorcerer/font");
				Classes.tell(p, "\u2737 Font of Magic: a level " + s + " slot became " + Math.min(gain, s) + " sorcery points", 0xFF8AE0);
				return;
			}
		}
		Classes.tell(p, "No spell slots to convert.", 0xAAAAAA);
	}

	// Font of Magic: sorcery points into the lowest affordable missing 1st-5th slot.
	static void pointsToSlot(ServerPlayer p) {
		boolean missing = false;
		for (int s = 1; s <= 5; s++) {
			// Only levels that are below their dnd.max score count as missing; a missing level too
			// expensive to buy is passed over for the next one.
			if (Classes.score(p, "dnd.slot" + s) < Classes.score(p, "dnd.max" + s)) {
				missing = true;
				if (Classes.res(p, 0) >= SLOT_COST[s]) {
					Classes.spend(p, 0, SLOT_COST[s]);
					Classes.set(p, "dnd.slot" + s, Classes.score(p, "dnd.slot" + s) + 1);
					IxmeLix.runFunction(p, "dnd:class/sorcerer/font");
					Classes.tell(p, "\u2737 Font of Magic: " + SLOT_COST[s] + " sorcery points became a level " + s + " slot (sneak + Y: the reverse)", 0xFF8AE0);
					return;
				}
			}
		}
		Classes.tell(p, missing ? "Not enough sorcery points for a missing slot."
				: "Your spell slots (1st-5th) are full. Sneak + Y turns a slot into points.", 0xAAAAAA);
	}

	// Metamagic cycle (Y: off -> first pick -> ... -> last pick -> off).
	static void cycleMetamagic(ServerPlayer p) {
		int mask = Classes.score(p, "dnd.opts");
		int opt = Classes.score(p, "dnd.mm");
		int optCount = ClassData.optCount(8);
		// Bit i of mask marks option i as picked, while dnd.mm stores the active option as i + 1,
		// with 0 meaning off.
		int picked = Integer.bitCount(mask);

		if (picked == 0) {
			Classes.tell(p, Classes.level(p) < 2 ? "Metamagic unlocks at level 2." : "Pick your Metamagic on the Level Up page (K).", 0xAAAAAA);
			return;
		}
		int next = 0;
		// Starting at opt finds the pick after the current one. With mask 0b101: opt 0 gives 1,
		// opt 1 gives 3, and opt 3 finds nothing, so it gives 0.
		for (int i = opt; i < optCount; i++) {
			if (((mask >> i) & 1) == 1) {
				next = i + 1;
				break;
			}
		}
		Classes.set(p, "dnd.mm", next);
		if (next == 0) {
			Classes.tell(p, "\u2737 Metamagic off", 0xAAAAAA);
		} else {
			Classes.tell(p, "\u2737 Metamagic: " + ClassData.OPT_NAME[8][next - 1] + " on your casts", 0xFF8AE0);
		}
	}

	/** ClassKit: counts down the Innate Sorcery timer and keeps the spell-save-DC and spell-attack-advantage flags (dcb / sadv) in sync. */
	@Override
	public void tick(ServerPlayer p, int n) {
		if (Classes.state(p, INNATE)) {
			int rem = Classes.timer(p) - 1;
			Classes.setTimer(p, rem);
			if (rem <= 0) {
				Classes.setState(p, INNATE, false);
				Classes.tell(p, "\u2742 Innate Sorcery fades.", 0xC080B0);
			} else if (n % 10 == 0) {
				IxmeLix.runFunction(p, "dnd:class/sorcerer/innate_aura");
			}
		}
		// Read after the countdown so that both flags drop on the same call that ends the buff.
		boolean running = Classes.state(p, INNATE);
		// Writes only on a change, so unchanged ticks leave the scores alone.
		if (Classes.score(p, "dnd.dcb") != (running ? 1 : 0)) {
			Classes.set(p, "dnd.dcb", running ? 1 : 0);
		}
		if (Classes.score(p, "dnd.sadv") != (running ? 1 : 0)) {
			Classes.set(p, "dnd.sadv", running ? 1 : 0);
		}
	}

	/** ClassKit: clears the dcb + sadv flags when the player is no longer a Sorcerer. */
	@Override
	public void stats(ServerPlayer p, boolean active) {
		// Skipped when active is true; the reset happens only on a call that strips the kit.
		if (!active && !Classes.is(p, 8)
				&& (Classes.score(p, "dnd.dcb") != 0 || Classes.score(p, "dnd.sadv") != 0)) {
			Classes.set(p, "dnd.dcb", 0);
			Classes.set(p, "dnd.sadv", 0);
		}
	}

	/** ClassKit: Sorcerous Restoration is available (level 5+, unused since the long rest, points below max). */
	@Override
	public boolean shortRestPending(ServerPlayer p) {
		return Classes.level(p) >= 5 && !Classes.flag(p, FLAG_RESTORED)
				&& Classes.res(p, 0) < Classes.resMax(p, 0);
	}

	/** ClassKit: restores Sorcery Points on a short rest (Sorcerous Restoration: lvl/2, rounded down). */
	@Override
	public String shortRest(ServerPlayer p) {
		if (!shortRestPending(p)) {
			return "";
		}
		Classes.setFlag(p, FLAG_RESTORED, true);
		// Adds half the level rounded down: level 7 gives 3 points.
		Classes.setRes(p, 0, Classes.res(p, 0) + Classes.level(p) / 2);
		return "sorcery points (Sorcerous Restoration)";
	}

	@Override
	public void longRest(ServerPlayer p) {
		// Sorcerous Restoration comes back with the long rest.
		Classes.setFlag(p, FLAG_RESTORED, false);
	}
}
