/*
 * Wizard class kit that forwards resource limits and abilities to SubclassFeatures under class
 * index 1, with no logic of its own.
 */
package dev.ixmelix;

import net.minecraft.server.level.ServerPlayer;

// Wizard: delegates to the shared subclass features.
final class WizardKit implements ClassKit {
    @Override public int resMax(ServerPlayer p, int res, int lv, int sub) {
        return SubclassFeatures.resMax(p, 1, res, lv, sub);
    }
    @Override public void ability(ServerPlayer p, int slot) { SubclassFeatures.ability(p, 1, slot); }
}
