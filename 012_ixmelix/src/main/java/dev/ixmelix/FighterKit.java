/*
 * Fighter class kit: abilities 1 and 2 run the second wind and action surge data-pack functions,
 * while every other ability and all resource pools are delegated to SubclassFeatures under class
 * id 2.
 */
package dev.ixmelix;

import net.minecraft.server.level.ServerPlayer;

/** Fighter: second wind, action surge; other abilities go to the subclass. */
final class FighterKit implements ClassKit {
	@Override public int resMax(ServerPlayer player, int id, int lv, int sub) {
		return SubclassFeatures.resMax(player, 2, id, lv, sub);
	}

	@Override public void ability(ServerPlayer player, int id) {
		if (id == 1) IxmeLix.runFunction(player, "dnd:fighter/second_wind");
		else if (id == 2) IxmeLix.runFunction(player, "dnd:fighter/action_surge");
		else SubclassFeatures.ability(player, 2, id);
	}
}
