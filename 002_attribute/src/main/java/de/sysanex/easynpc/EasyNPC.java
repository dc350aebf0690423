/*
 * Registers the NPC entity type and the projectile configuration menu type, and applies projectile
 * changes that clients send to the server. Both static registrations run when the class is first
 * loaded; onInitialize then gives the NPC type its default attributes, registers the change
 * message's payload type, and installs its receiver. The receiver looks up the target by UUID in
 * the sending player's level and writes the record with its explosion power lowered to
 * PROJECTILE_MAXIMUM_EXPLOSION_POWER. For example, a message carrying power 6 stores 3, and one
 * carrying 2 stores 2.
 */
package de.sysanex.easynpc;

import de.sysanex.easynpc.configui.menu.configuration.ConfigurationMenu;
import de.sysanex.easynpc.configui.network.ProjectileDataChangeMessage;
import de.sysanex.easynpc.data.attack.ProjectileData;
import de.sysanex.easynpc.entity.EasyNPCEntity;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;

/**
 * The NPC mod's start: its NPC entity, its configuration menu and the message that edits an NPC.
 */
public class EasyNPC implements ModInitializer {

  /**
   * Namespace of every identifier the mod registers.
   */
  public static final String MOD_ID = "easy_npc";

  /** The server's cap for projectile explosion power, which the projectile screen shows. */
  public static final int PROJECTILE_MAXIMUM_EXPLOSION_POWER = 3;

  /**
   * The same key is used for the registry entry and for build, so the type and its registry entry
   * carry one identifier, easy_npc:npc.
   */
  private static final ResourceKey<EntityType<?>> NPC_ENTITY_KEY =
      ResourceKey.create(Registries.ENTITY_TYPE, id("npc"));

  /**
   * The hitbox is 0.6 blocks wide and 1.8 blocks tall.
   */
  public static final EntityType<EasyNPCEntity> NPC_ENTITY_TYPE =
      Registry.register(
          BuiltInRegistries.ENTITY_TYPE,
          NPC_ENTITY_KEY,
          EntityType.Builder.of(EasyNPCEntity::new, MobCategory.MISC)
              .sized(0.6f, 1.8f)
              .build(NPC_ENTITY_KEY));

  /**
   * The lambda reads this field only when a menu is created, which happens after the field is
   * assigned. The client builds its menu here from opening data decoded with
   * OpeningData.STREAM_CODEC.
   */
  public static final ExtendedMenuType<ConfigurationMenu, ConfigurationMenu.OpeningData>
      PROJECTILE_ATTRIBUTE_CONFIGURATION_MENU =
          Registry.register(
              BuiltInRegistries.MENU,
              id("projectile_attribute_configuration"),
              new ExtendedMenuType<>(
                  (containerId, inventory, openingData) ->
                      new ConfigurationMenu(
                          EasyNPC.PROJECTILE_ATTRIBUTE_CONFIGURATION_MENU,
                          containerId,
                          inventory,
                          openingData),
                  ConfigurationMenu.OpeningData.STREAM_CODEC));

  /**
   * For example, id("npc") gives easy_npc:npc.
   */
  private static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath(MOD_ID, path);
  }

  /**
   * The record is stored on the NPC with that UUID in the sender's level, on the server thread, its
   * explosion power capped at PROJECTILE_MAXIMUM_EXPLOSION_POWER.
   */
  @Override
  public void onInitialize() {
    // A Mob type needs default attributes before one can spawn; the base mob set is used
    // unchanged.
    FabricDefaultAttributeRegistry.register(NPC_ENTITY_TYPE, Mob.createMobAttributes());
    // The payload type has to be known for serverbound play before a receiver for it can be
    // registered.
    PayloadTypeRegistry.serverboundPlay()
        .register(ProjectileDataChangeMessage.TYPE, ProjectileDataChangeMessage.STREAM_CODEC);
    ServerPlayNetworking.registerGlobalReceiver(
        ProjectileDataChangeMessage.TYPE,
        (message, context) -> {
          // The level is taken from the sender, so only NPCs in that player's own level can be
          // changed.
          ServerLevel level = context.player().level();
          // The handler itself does no work; the lookup and the write are queued with execute.
          context
              .server()
              .execute(
                  () -> {
                    // If the UUID is unknown in this level, or belongs to something other than an
                    // NPC, the message is dropped.
                    if (level.getEntity(message.easyNPCUUID())
                        instanceof EasyNPCEntity easyNPCEntity) {
                      ProjectileData projectileData = message.projectileData();
                      // All other fields of the record are stored exactly as they were sent.
                      easyNPCEntity.setProjectileData(
                          projectileData.withExplosionPower(
                              Math.min(
                                  projectileData.explosionPower(),
                                  PROJECTILE_MAXIMUM_EXPLOSION_POWER)));
                    }
                  });
        });
  }
}
