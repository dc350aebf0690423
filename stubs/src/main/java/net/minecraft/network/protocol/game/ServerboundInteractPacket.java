// Stand-in for the game's ServerboundInteractPacket (not available here): a player's attack on an
// entity, or use of the item in a hand on it, which the server hands to its handler.
package net.minecraft.network.protocol.game;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public class ServerboundInteractPacket {
    private final int entityId;
    /** The hand of a use, or null for an attack. */
    private final InteractionHand hand;

    private ServerboundInteractPacket(Entity entity, InteractionHand hand) {
        this.entityId = entity.getId();
        this.hand = hand;
    }

    public static ServerboundInteractPacket createAttackPacket(Entity entity, boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(entity, null);
    }

    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction,
            InteractionHand hand) {
        return new ServerboundInteractPacket(entity, hand);
    }

    public Entity getTarget(ServerLevel level) {
        return level.getEntity(entityId);
    }

    public void dispatch(Handler handler) {
        if (hand == null) handler.onAttack();
        else handler.onInteraction(hand);
    }

    public interface Handler {
        void onInteraction(InteractionHand hand);

        void onAttack();
    }
}
