// Stand-in for Minecraft's net.minecraft.world.entity.Entity (any entity in a level); not the game's code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    /** Saved position: a list of three doubles. */
    protected static final Codec<Vec3> POSITION_CODEC = Codec.DOUBLE.listOf().comapFlatMap(
            list -> list.size() == 3 ? DataResult.success(new Vec3(list.get(0), list.get(1), list.get(2)))
                    : DataResult.error(() -> "Position needs 3 values"),
            position -> List.of(position.x, position.y, position.z));
    /** Saved rotation: a list of two floats, yaw then pitch. */
    protected static final Codec<Vec2> ROTATION_CODEC = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 2 ? DataResult.success(new Vec2(list.get(0), list.get(1)))
                    : DataResult.error(() -> "Rotation needs 2 values"),
            rotation -> List.of(rotation.x, rotation.y));
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public double fallDistance;
    public int tickCount;
    private RemovalReason removalReason;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private PortalProcessor portalProcess;
    private int portalCooldown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public ProblemReporter.PathElement problemPath() {
        return () -> type + "@" + uuid;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Places the entity at once, with the pitch clamped to -90..90 and the yaw kept as given. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = Math.clamp(xRot, -90.0F, 90.0F);
    }

    public void snapTo(Vec3 position, float yRot, float xRot) {
        snapTo(position.x, position.y, position.z, yRot, xRot);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    /**
     * This only records the first reason and dismounts riders; Minecraft's Entity also tells the
     * level's entity storage, which then drops the entity.
     */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        stopRiding();
        List.copyOf(passengers).forEach(Entity::stopRiding);
    }

    /** Takes back a removal, for an entity that moves on to another level. */
    public void unsetRemoved() {
        removalReason = null;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Removes the entity when it should no longer exist; most kinds stay. */
    public void checkDespawn() {
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean startRiding(Entity vehicle) {
        // An entity that already rides something is refused here; Minecraft's Entity dismounts it
        // first, and also refuses a vehicle that rides this entity or will not take it.
        if (vehicle == this || isPassenger()) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    /** Records that the entity stands in a portal; handlePortal then takes it through. */
    public void setAsInsidePortal(Portal portal, BlockPos pos) {
        if (isOnPortalCooldown()) {
            setPortalCooldown();
        } else if (portalProcess == null || !portalProcess.isSamePortal(portal)) {
            portalProcess = new PortalProcessor(portal, pos);
        }
    }

    public void setPortalCooldown() {
        portalCooldown = getDimensionChangingDelay();
    }

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    protected int getDimensionChangingDelay() {
        return 300;
    }

    /** Takes the entity through the portal it stands in, if any: asks the portal where to and teleports. */
    public void handlePortal() {
        if (portalCooldown > 0) portalCooldown--;
        // The entity is teleported at the first call after it enters a portal; Minecraft's Entity
        // waits until it has stood in the portal for the portal's transition time.
        PortalProcessor process = portalProcess;
        portalProcess = null;
        if (process == null || !(level instanceof ServerLevel server) || !canUsePortal(false)) return;
        TeleportTransition transition = process.getPortalDestination(server, this);
        if (transition != null) {
            teleport(transition);
            setPortalCooldown();
        }
    }

    public void tick() {
        // Only portal handling runs here; Minecraft's Entity runs a base tick that also handles
        // fire, falling, air and the like.
        handlePortal();
    }

    /**
     * Moves the entity to the level and position; axes listed in relatives are offsets from the
     * current position or rotation.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot,
            float xRot, boolean dismountVehicle) {
        if (dismountVehicle) stopRiding();
        Vec3 position = new Vec3(relatives.contains(Relative.X) ? getX() + x : x,
                relatives.contains(Relative.Y) ? getY() + y : y, relatives.contains(Relative.Z) ? getZ() + z : z);
        return teleport(new TeleportTransition(level, position, getDeltaMovement(),
                relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot,
                relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot, TeleportTransition.DO_NOTHING)) != null;
    }

    /**
     * Moves the entity to the transition's place. Into another level it travels as a copy (same
     * id and saved data) added there, while this one is removed; the entity that arrived is
     * returned, or null when none could.
     */
    public Entity teleport(TeleportTransition transition) {
        if (isRemoved()) return null;
        ServerLevel target = transition.newLevel();
        Entity arrived = this;
        if (target != level) {
            arrived = type.create(target, new EntitySpawnRequest(EntitySpawnReason.DIMENSION_TRAVEL, true));
            if (arrived == null) return null;
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
            saveWithoutId(saved);
            arrived.load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), saved.buildResult()));
            remove(RemovalReason.CHANGED_DIMENSION);
        }
        arrived.snapTo(transition.position(), transition.yRot(), transition.xRot());
        arrived.setDeltaMovement(transition.deltaMovement());
        if (arrived != this) target.addDuringTeleport(arrived);
        transition.postTeleportTransition().onTransition(arrived);
        return arrived;
    }

    /**
     * The saved form of the entity: DataVersion, UUID (four ints), Pos, Rotation, CustomName and
     * what the kind adds.
     */
    public void saveWithoutId(ValueOutput output) {
        // Motion, fall distance and the portal cooldown are not written here, unlike Minecraft's
        // Entity, so they are lost across a save and load; teleport restores only the motion, from
        // the transition.
        output.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        output.putIntArray("UUID", new int[] {(int) (uuid.getMostSignificantBits() >> 32),
                (int) uuid.getMostSignificantBits(), (int) (uuid.getLeastSignificantBits() >> 32),
                (int) uuid.getLeastSignificantBits()});
        output.store("Pos", POSITION_CODEC, position());
        output.store("Rotation", ROTATION_CODEC, new Vec2(yRot, xRot));
        if (customName != null) output.store("CustomName", ComponentSerialization.CODEC, customName);
        addAdditionalSaveData(output);
    }

    /** Reads the saved form written by saveWithoutId; absent values keep their current state. */
    public void load(ValueInput input) {
        input.getIntArray("UUID").filter(ints -> ints.length == 4).ifPresent(ints -> uuid = new UUID(
                (long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL));
        input.read("Pos", POSITION_CODEC).ifPresent(position -> setPos(position.x, position.y, position.z));
        input.read("Rotation", ROTATION_CODEC).ifPresent(rotation -> snapTo(position(), rotation.x, rotation.y));
        customName = input.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        readAdditionalSaveData(input);
    }

    protected abstract void addAdditionalSaveData(ValueOutput output);

    protected abstract void readAdditionalSaveData(ValueInput input);

    /**
     * Minecraft's enum also has UNLOADED_TO_CHUNK and says, for each reason, whether the entity is
     * destroyed and whether it is saved; this stub has neither.
     */
    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
