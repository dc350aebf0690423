// Stand-in for the game's FoodData (not available here): a player's hunger.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }
}
