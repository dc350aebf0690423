/*
 * Runs after vanilla has recomputed a villager's special prices for a player, then adds further
 * per-offer adjustments for charisma, bard college and background. Running at TAIL stacks these
 * changes on top of vanilla's values instead of having them overwritten.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.Backgrounds;
import dev.ixmelix.BardColleges;
import dev.ixmelix.IxmeLix;
import dev.ixmelix.Sheet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Charisma haggling: trade discounts after updateSpecialPrices. */
@Mixin(Villager.class)
public abstract class VillagerMixin {
    @Inject(method = "updateSpecialPrices", at = @At("TAIL"), remap = false)
    private void dnd$charisma(Player player, CallbackInfo ci) {
        if (!(player instanceof ServerPlayer sp) || !IxmeLix.isCreated(sp)) return;
        // Class 1 gets no charisma effect. A positive value lowers prices and a negative one
        // raises them.
        int cha = IxmeLix.score(sp, "dnd.class") == 1 ? 0 : Sheet.rel(IxmeLix.score(sp, "dnd.cha"));
        int collegeDisc = BardColleges.tradeDiscount(sp);
        // Skips the loop when nothing can change. Background 2 is the only case that still
        // proceeds with both other values at zero.
        if (cha == 0 && collegeDisc == 0 && Backgrounds.bg(sp) != 2) return;
        for (MerchantOffer offer : ((Villager) (Object) this).getOffers()) {
            // Both adjustments scale with the base count of the first cost item.
            int first = offer.getBaseCostA().getCount();
            if (cha != 0) {
                // Worked examples: a base count of 20 with cha 2 gives 20*0.07*2=2.8, which rounds
                // to 3. A base count of 1 with cha 1 gives 0.07, which rounds to 0 and is raised
                // to the minimum of 1.
                int delta = Math.max(1, Math.round(first * 0.07f * Math.abs(cha)));
                offer.addToSpecialPriceDiff(cha > 0 ? -delta : delta);
            }
            int disc = collegeDisc + Backgrounds.offerDiscount(sp, offer);
            // Worked examples: a combined discount of 75 caps at 60, so a base count of 10 loses
            // 6. A discount of 10 on a base count of 5 gives 0.5, which rounds to 1.
            if (disc > 0) // percentage discount, capped at 60%
                offer.addToSpecialPriceDiff(-Math.max(1, Math.round(first * Math.min(60, disc) / 100f)));
        }
    }
}
