// Stand-in for the game's Villager (not available here): a mob with trade offers.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class Villager extends Mob {
    private final MerchantOffers offers = new MerchantOffers();

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    /** Every offer is in stock again. */
    public void restock() {
        for (MerchantOffer offer : offers) offer.resetUses();
    }

    /** Prices for a player start from the base prices when trading begins. */
    protected void updateSpecialPrices(Player player) {
        for (MerchantOffer offer : offers) offer.resetSpecialPriceDiff();
    }
}
