// Stand-in for the game's ServerPlayer (not available here): a player on the server, with its game
// mode (a change is sent to its client), its connection, and the chat and overlay messages it was
// sent (kept in order).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

/**
 * Keeps each chat and overlay message in its list rather than sending it to the client as the game
 * does. Air supply and stats live only in this class's own fields, not in the game's synced entity
 * data or stats counter.
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public final List<Component> chatMessages = new ArrayList<>();
    public final List<Component> overlayMessages = new ArrayList<>();
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    private int airSupply = 300;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
    }

    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, type.getId()));
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    /**
     * Opens the provider's menu: the server keeps it as containerMenu, and the player's client is told
     * to open its screen, with the opening data of an extended menu written by the type's codec.
     */
    public OptionalInt openMenu(MenuProvider provider) {
        // Unlike the game's openMenu, this neither closes a menu that is already open nor sets up
        // slot syncing for the new menu before making it containerMenu.
        int id = containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        byte[] data = new byte[0];
        if (provider instanceof ExtendedMenuProvider<?> extended && menu.getType() instanceof ExtendedMenuType<?, ?> type)
            data = encode(type, extended.getScreenOpeningData(this));
        if (connection != null) connection.send(new ClientboundOpenScreenPacket(id, menu.getType(), provider.getDisplayName(), data));
        return OptionalInt.of(id);
    }

    @SuppressWarnings("unchecked")
    private <D> byte[] encode(ExtendedMenuType<?, D> type, Object data) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(server.registryAccess());
        ((StreamCodec<RegistryFriendlyByteBuf, D>) type.getStreamCodec()).encode(buf, (D) data);
        return buf.readBytes(buf.readableBytes());
    }

    public void sendSystemMessage(Component message) {
        chatMessages.add(message);
    }

    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }

    public void resetStat(Stat<?> stat) {
        stats.remove(stat);
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public void setAirSupply(int air) {
        airSupply = air;
    }
}
