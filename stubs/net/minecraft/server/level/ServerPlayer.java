// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (a player on the server); not the game's code.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.Set;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ServerStatsCounter stats;
    private final PlayerAdvancements advancements;
    private RespawnConfig respawnConfig;
    private boolean disconnected;

    /** A player in the level; its statistics and advancements come from the player list's per-player cache. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(level, gameProfile);
        this.server = server;
        this.stats = server.getPlayerList().getPlayerStats(this);
        this.advancements = server.getPlayerList().getPlayerAdvancements(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Marks the player as gone once its connection has closed. */
    public void disconnect() {
        disconnected = true;
        stopRiding();
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig respawnConfig, boolean sendMessage) {
        this.respawnConfig = respawnConfig;
    }

    /**
     * Where the player respawns: at the saved respawn point when its level is loaded, otherwise at
     * the server's spawn. The stand-in's spawn blocks have no charges, so nothing is used up.
     */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean consumeSpawnBlock,
            TeleportTransition.PostTeleportTransition postTeleportTransition) {
        RespawnConfig config = respawnConfig;
        ServerLevel respawnLevel = config == null ? null : server.getLevel(config.respawnData().dimension());
        if (respawnLevel == null) return TeleportTransition.createDefault(this, postTeleportTransition);
        LevelData.RespawnData data = config.respawnData();
        return new TeleportTransition(respawnLevel, Vec3.atBottomCenterOf(data.pos()), Vec3.ZERO, data.yaw(), data.pitch(),
                postTeleportTransition);
    }

    // The overrides below only restate the inherited behaviour: the mixins target them on this class.

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot,
            float xRot, boolean dismountVehicle) {
        return super.teleportTo(level, x, y, z, relatives, yRot, xRot, dismountVehicle);
    }

    /** Moves the player, switching its level (and the levels' player lists) when the target is another one. */
    @Override
    public ServerPlayer teleport(TeleportTransition transition) {
        if (isRemoved()) return null;
        ServerLevel target = transition.newLevel();
        ServerLevel source = level();
        if (target != source) {
            source.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setServerLevel(target);
            target.addDuringTeleport(this);
        }
        snapTo(transition.position(), transition.yRot(), transition.xRot());
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    @Override
    public void tick() {
        super.tick();
    }

    /** The player's own tick, run for its connection: of the living entity's step the stand-in has aiStep. */
    public void doTick() {
        aiStep();
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
    }

    @Override
    public void giveExperiencePoints(int points) {
        super.giveExperiencePoints(points);
    }

    @Override
    public void giveExperienceLevels(int levels) {
        super.giveExperienceLevels(levels);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }

    /**
     * Takes over what survives a respawn from the old player: everything when restoreAll (leaving
     * the End), else the inventory and experience only under the keepInventory rule; the ender
     * chest, enchantment seed and respawn point always.
     */
    public void restoreFrom(ServerPlayer oldPlayer, boolean restoreAll) {
        boolean keepInventory = level().getGameRules().get(GameRules.KEEP_INVENTORY);
        if (restoreAll || keepInventory) {
            getInventory().replaceWith(oldPlayer.getInventory());
            experienceLevel = oldPlayer.experienceLevel;
            totalExperience = oldPlayer.totalExperience;
            experienceProgress = oldPlayer.experienceProgress;
            setScore(oldPlayer.getScore());
        }
        if (restoreAll) {
            setHealth(oldPlayer.getHealth());
            foodData = oldPlayer.foodData;
            oldPlayer.getActiveEffects().forEach(this::addEffect);
        }
        enchantmentSeed = oldPlayer.enchantmentSeed;
        enderChestInventory = oldPlayer.enderChestInventory;
        respawnConfig = oldPlayer.respawnConfig;
    }

    /** Respawns the ender pearls saved with the player; the stand-in saves no thrown pearls, so there are none. */
    public void loadAndSpawnEnderPearls(ValueInput input) {
    }

    /** Remounts the vehicle saved with the player; the stand-in saves no vehicles, so there is none. */
    public void loadAndSpawnParentVehicle(ValueInput input) {
    }

    /** Makes the next update resend health, food and experience; the stand-in keeps no sent copies. */
    public void resetSentInfo() {
    }

    @Override
    public void sendSystemMessage(Component message) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, false));
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    /** A command source at the player's place; operators get permission level 4, others 0. */
    public CommandSourceStack createCommandSourceStack() {
        String name = getGameProfile().name();
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level(),
                server.getPlayerList().isOp(nameAndId()) ? 4 : 0, name, Component.literal(name), server, this);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("Dimension", Identifier.CODEC, level().dimension().identifier());
    }

    /** Where a player is bound to respawn and whether that point is forced (set by command). */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    /** The saved dimension, position and rotation of a player document. */
    public record SavedPosition(Optional<ResourceKey<Level>> dimension, Optional<Vec3> position, Optional<Vec2> rotation) {
        public static final MapCodec<SavedPosition> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Identifier.CODEC.optionalFieldOf("Dimension").forGetter(saved -> saved.dimension().map(ResourceKey::identifier)),
                POSITION_CODEC.optionalFieldOf("Pos").forGetter(SavedPosition::position),
                ROTATION_CODEC.optionalFieldOf("Rotation").forGetter(SavedPosition::rotation)
        ).apply(instance, (dimension, position, rotation) -> new SavedPosition(
                dimension.map(id -> ResourceKey.create(Registries.DIMENSION, id)), position, rotation)));
    }
}
