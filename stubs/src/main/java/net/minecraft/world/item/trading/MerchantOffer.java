// Stand-in for the game's MerchantOffer (not available here): one trade, whose price can be moved by
// a special price difference and whose stock is counted in uses.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack result;
    private final int maxUses;
    private int uses;
    private int specialPriceDiff;

    public MerchantOffer(ItemStack baseCostA, ItemStack result, int maxUses) {
        this.baseCostA = baseCostA;
        this.result = result;
        this.maxUses = maxUses;
    }

    public ItemStack getBaseCostA() {
        return baseCostA;
    }

    /** The first cost with the special price applied, never below one item. */
    public ItemStack getCostA() {
        ItemStack cost = baseCostA.copy();
        cost.setCount(Math.max(1, baseCostA.getCount() + specialPriceDiff));
        return cost;
    }

    public ItemStack getResult() {
        return result;
    }

    public void addToSpecialPriceDiff(int diff) {
        specialPriceDiff += diff;
    }

    public int getSpecialPriceDiff() {
        return specialPriceDiff;
    }

    public void resetSpecialPriceDiff() {
        specialPriceDiff = 0;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void increaseUses() {
        uses++;
    }

    public void resetUses() {
        uses = 0;
    }
}
