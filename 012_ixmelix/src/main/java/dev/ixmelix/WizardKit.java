/*
 * Wizard class kit that forwards resource limits and abilities to SubclassFeatures under class
 * index 1, with no logic of its own.
 */
package dev.ixmelix;

import net.minecraft.server.level.ServerPlayer;

// Wizard: delegates to the shared subclass features.
final class WizardKit implements ClassKit {
    @Override public int resMax(ServerPlayer p, int res, int lv, int max) {
        return SubclassFeatures.resMax(p, 1, res, lv, max);
    }
    @Override public void ability(ServerPlayer p, int res) { SubclassFeatures.ability(p, 1, res); }
}
