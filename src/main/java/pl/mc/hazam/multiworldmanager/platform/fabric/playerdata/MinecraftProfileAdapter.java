/*
 * Converts a live server player into a portable profile snapshot and back again. capture saves the
 * player to an NBT document, projects it through NativeProfileProjection into a compact state tag,
 * and pairs that with statistics and advancement JSON carrying the current data version;
 * initialProfile builds a blank state instead. Captured turns a snapshot into a PlayerProfile or
 * compares two snapshots, while decode and decodeMain rebuild a Decoded from stored bytes. prepare
 * checks a Decoded against the player's registries and returns a Prepared, whose single apply
 * writes it onto that same player and resyncs the client. Every entry point touching a player
 * demands the server thread, and capture and apply also demand a settled inventory.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard.NativeMainSnapshot;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfile;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileCodec;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileKey;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;

public final class MinecraftProfileAdapter {
    /**
     * Maps advancement identifiers to their progress; capture encodes with it and prepare parses
     * with it, so the advancement JSON round-trips through one shape.
     */
    private static final Codec<Map<Identifier, AdvancementProgress>> ADVANCEMENTS =
            Codec.unboundedMap(Identifier.CODEC, AdvancementProgress.CODEC);

    private MinecraftProfileAdapter() {
    }

    /**
     * Keeps no native document, so nativeDocument, mainProtection and sameNativeDocument throw on
     * the result.
     */
    public static Captured capture(ServerPlayer player, ProfileStorageLimits limits) {
        return capture(player, limits, false);
    }

    /**
     * Also runs NativeMainSnapshot.validateComplete on the full document and keeps that document
     * in the result.
     */
    public static Captured captureMain(ServerPlayer player, ProfileStorageLimits limits) {
        return capture(player, limits, true);
    }

    /**
     * Both guards run before anything is read from the player, so a capture is never taken
     * mid-interaction or off the server thread.
     */
    private static Captured capture(ServerPlayer player, ProfileStorageLimits limits, boolean main) {
        gameThread(player);
        settledInventory(player);
        // Problems are collected rather than discarded; any reported one aborts the capture, so a
        // partially saved player never becomes a profile.
        var reporter = new ProblemReporter.Collector();
        var output = TagValueOutput.createWithContext(reporter, player.registryAccess());
        player.saveWithoutId(output);
        if (!reporter.isEmpty()) throw new IllegalStateException("Incomplete player profile serialization");
        // Read once so the projection, the MAIN validation and the advancement JSON all carry the
        // same version.
        var dataVersion = version();
        var document = output.buildResult();
        var state = NativeProfileProjection.capture(player.getUUID(), document, dataVersion, limits);
        if (main) NativeMainSnapshot.validateComplete(player.getUUID(), document, dataVersion, limits);
        var stats = statistics(player).hworld$captureStatistics();
        var advancements = ADVANCEMENTS.encodeStart(JsonOps.INSTANCE,
                advancements(player).hworld$captureProgress()).getOrThrow().getAsJsonObject();
        // The version is stored inside the advancement object itself; prepare strips this key
        // again before parsing with ADVANCEMENTS, because the map codec would otherwise treat it
        // as an entry.
        advancements.addProperty("DataVersion", dataVersion);
        // Gathers the raw attribute tags that the attribute map reports as supplier defaults;
        // comparisons later ignore them, so a default attribute saved in one capture but not
        // another is not a difference.
        var defaults = new HashSet<Tag>();
        // savedAttributes below is the same list, and the loop pairs packed.get(i) with
        // savedAttributes.get(i), relying on the parsed list keeping the tag list's order.
        var packed = AttributeInstance.Packed.LIST_CODEC.parse(player.registryAccess().createSerializationContext(
                NbtOps.INSTANCE), state.getList("attributes").orElseThrow()).getOrThrow();
        var savedAttributes = state.getList("attributes").orElseThrow();
        var attributes = (AttributesProfileAccess) player.getAttributes();
        for (var index = 0; index < packed.size(); index++) if (attributes.hworld$isSupplierDefault(packed.get(index))) {
            defaults.add(savedAttributes.get(index));
        }
        // The full document is kept only for MAIN captures; the defaults are frozen into an
        // unmodifiable set.
        return new Captured(player.getUUID(), state, stats, advancements, main ? document : null, Set.copyOf(defaults));
    }

    /**
     * Builds a fresh profile without saving the player: empty containers and effects, slot 0, zero
     * experience, food level 20 with saturation 5.0, no statistics and no advancements.
     */
    public static Captured initialProfile(ServerPlayer player) {
        gameThread(player);
        var state = new CompoundTag();
        for (var list : List.of("inventory", "ender_chest", "attributes", "effects")) state.put(list, new ListTag());
        state.put("equipment", new CompoundTag());
        state.putInt("selected_slot", 0);
        // Health comes from MAX_HEALTH of the map returned for an empty saved-attribute list, not
        // from the player's current attribute map.
        var attributes = ((AttributesProfileAccess) player.getAttributes()).hworld$prepareReplacement(List.of());
        state.putFloat("health", (float) attributes.getValue(Attributes.MAX_HEALTH));
        state.putFloat("absorption", 0.0F);
        var experience = new CompoundTag();
        experience.putInt("level", 0);
        experience.putInt("total", 0);
        experience.putFloat("progress", 0.0F);
        int seed;
        // Rerolls until nonzero, so the stored enchantment seed is never 0.
        do seed = UUID.randomUUID().hashCode(); while (seed == 0);
        experience.putInt("seed", seed);
        experience.putInt("score", 0);
        state.put("experience", experience);
        var food = new CompoundTag();
        food.putInt("level", 20);
        food.putInt("tick_timer", 0);
        food.putFloat("saturation", 5.0F);
        food.putFloat("exhaustion", 0.0F);
        state.put("food", food);
        // prepare reads the "stats" member, so it must exist even when empty.
        var stats = new JsonObject();
        stats.addProperty("DataVersion", version());
        stats.add("stats", new JsonObject());
        // Holds only DataVersion, which prepare removes, leaving an empty advancement map.
        var advancements = new JsonObject();
        advancements.addProperty("DataVersion", version());
        // An empty default set means comparisons against this profile treat every attribute
        // literally.
        return new Captured(player.getUUID(), state, stats, advancements, null, Set.of());
    }

    /**
     * Snapshot of one player; Decoded and the comparison helpers read its fields directly.
     */
    public static final class Captured {
        private final UUID player;
        private final CompoundTag state;
        private final CompoundTag nativeData;
        private final JsonElement stats;
        private final JsonElement advancements;
        /**
         * Raw attribute tags ignored by sameFields when this capture is compared.
         */
        private final Set<Tag> defaultAttributes;

        private Captured(UUID player, CompoundTag state, JsonElement stats, JsonElement advancements, CompoundTag nativeData,
                Set<Tag> defaultAttributes) {
            this.player = player;
            this.state = state;
            this.stats = stats;
            this.advancements = advancements;
            this.nativeData = nativeData;
            this.defaultAttributes = defaultAttributes;
        }

        /**
         * The key must name the captured player, or the state could be stored under another
         * player's profile.
         */
        public PlayerProfile toProfile(PlayerProfileCodec codec, ProfileKey key, long revision) throws IOException {
            if (!this.player.equals(key.playerId())) throw new IllegalArgumentException("Captured player identity mismatch");
            return codec.prepare(key, revision, this.state, jsonBytes(this.stats), jsonBytes(this.advancements));
        }

        public UUID playerId() {
            return this.player;
        }

        /**
         * Returns a copy so callers cannot alter the retained document.
         */
        public CompoundTag nativeDocument() {
            if (this.nativeData == null) throw new IllegalStateException("Capture is not a native MAIN exit");
            return this.nativeData.copy();
        }

        public byte[] statisticsBytes() {
            return jsonBytes(this.stats);
        }

        public byte[] advancementsBytes() {
            return jsonBytes(this.advancements);
        }

        /**
         * Only MAIN captures can produce this snapshot; it is rebuilt from the retained document
         * at the current data version.
         */
        public NativeMainSnapshot mainProtection(ProfileStorageLimits limits) {
            if (this.nativeData == null) throw new IllegalStateException("Missing native MAIN capture");
            return NativeMainSnapshot.capture(this.player, this.nativeData, version(), limits);
        }

        /**
         * Serialises stats and advancements to bytes first, so a live capture passes the same
         * codec.validatePayload check as decodeMain.
         */
        public Decoded decoded(PlayerProfileCodec codec) throws IOException {
            return decodedPayload(this.player, this.state, this.statisticsBytes(), this.advancementsBytes(), codec);
        }

        /**
         * Uses the union of both sides' defaults; e.g. if the left flags a max-health tag as
         * default and the right omits it, both filtered attribute sets end up equal.
         */
        public boolean sameProfile(Captured other) {
            var equivalentDefaults = new HashSet<Tag>(this.defaultAttributes);
            equivalentDefaults.addAll(other.defaultAttributes);
            return this.player.equals(other.player) && sameFields(this.state, other.state, equivalentDefaults)
                    && this.stats.equals(other.stats) && this.advancements.equals(other.advancements);
        }

        /**
         * Throws unless both sides were MAIN captures, then compares the profile and the full
         * native document with the same default exclusions.
         */
        public boolean sameNativeDocument(Captured other) {
            if (this.nativeData == null || other.nativeData == null) {
                throw new IllegalStateException("Missing complete native capture");
            }
            var equivalentDefaults = new HashSet<Tag>(this.defaultAttributes);
            equivalentDefaults.addAll(other.defaultAttributes);
            return this.sameProfile(other)
                    && sameFields(this.nativeData, other.nativeData, equivalentDefaults);
        }
    }

    /**
     * Rejects any profile whose data version differs from the running game's; the stored state is
     * taken as-is, without codec.validatePayload.
     */
    public static Decoded decode(PlayerProfile profile) throws IOException {
        if (profile.dataVersion() != version()) {
            throw new IllegalArgumentException("Profile requires explicit data-version migration");
        }
        return new Decoded(profile.key().playerId(), profile.playerState(),
                JsonParser.parseString(new String(profile.statisticsJson(), StandardCharsets.UTF_8)).getAsJsonObject(),
                JsonParser.parseString(new String(profile.advancementsJson(), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /**
     * Projects the native document to state at the current version, then validates it with a codec
     * built from the limits and that version.
     */
    public static Decoded decodeMain(UUID player, CompoundTag nativeData, byte[] statistics,
            byte[] advancements, ProfileStorageLimits limits) throws IOException {
        var state = NativeProfileProjection.capture(player, nativeData, version(), limits);
        return decodedPayload(player, state, statistics, advancements, new PlayerProfileCodec(limits, version()));
    }

    /**
     * Validation comes first and its returned state is the one kept; the JSON is parsed afterwards
     * and must be an object, or getAsJsonObject throws.
     */
    private static Decoded decodedPayload(UUID player, CompoundTag state, byte[] statisticsBytes,
            byte[] advancementsBytes, PlayerProfileCodec codec) throws IOException {
        var verifiedState = codec.validatePayload(state, statisticsBytes, advancementsBytes);
        return new Decoded(player, verifiedState,
                JsonParser.parseString(new String(statisticsBytes, StandardCharsets.UTF_8)).getAsJsonObject(),
                JsonParser.parseString(new String(advancementsBytes, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /**
     * Validated profile data, checked against a player and turned into a Prepared by prepare.
     */
    public static final class Decoded {
        private final UUID player;
        private final CompoundTag state;
        private final JsonObject stats;
        private final JsonObject advancements;

        private Decoded(UUID player, CompoundTag state, JsonObject stats, JsonObject advancements) {
            this.player = player;
            this.state = state;
            this.stats = stats;
            this.advancements = advancements;
        }

        /**
         * Decoded carries no defaults of its own, so only the capture's default attributes are
         * excluded.
         */
        boolean matches(Captured actual) {
            return this.player.equals(actual.player)
                    && sameFields(this.state, actual.state, actual.defaultAttributes) && this.stats.equals(actual.stats) && this.advancements.equals(actual.advancements);
        }

        /**
         * Lists differing state keys plus "statistics" or "advancements", sorted by the TreeSet,
         * e.g. "[health, statistics]"; attributes are compared literally here, so a default-only
         * difference still shows up as "attributes".
         */
        String differingFields(Captured actual) {
            var fields = new TreeSet<String>(this.state.keySet());
            fields.addAll(actual.state.keySet());
            fields.removeIf(key -> Objects.equals(this.state.get(key), actual.state.get(key)));
            if (!this.stats.equals(actual.stats)) fields.add("statistics");
            if (!this.advancements.equals(actual.advancements)) fields.add("advancements");
            return fields.toString();
        }
    }

    /**
     * Key sets must match and every key but "attributes" must be tag-equal; attributes are then
     * compared as sets minus the excluded defaults, so order and repeated entries do not matter.
     * Both states must hold an "attributes" list, or orElseThrow fails.
     */
    private static boolean sameFields(CompoundTag leftState, CompoundTag rightState,
            Set<Tag> equivalentDefaultAttributes) {
        if (!leftState.keySet().equals(rightState.keySet())) return false;
        for (var key : leftState.keySet()) {
            if (!key.equals("attributes") && !Objects.equals(leftState.get(key), rightState.get(key))) return false;
        }
        var left = new HashSet<Tag>();
        var right = new HashSet<Tag>();
        leftState.getList("attributes").orElseThrow().forEach(value -> {
            if (!equivalentDefaultAttributes.contains(value)) left.add(value);
        });
        rightState.getList("attributes").orElseThrow().forEach(value -> {
            if (!equivalentDefaultAttributes.contains(value)) right.add(value);
        });
        return left.equals(right);
    }

    /**
     * All parsing and checks happen here, so a malformed profile throws before apply writes
     * anything to inventory, equipment, health or progress.
     */
    public static Prepared prepare(ServerPlayer player, Decoded source) {
        gameThread(player);
        if (!source.player.equals(player.getUUID())) throw new IllegalArgumentException("Profile player identity mismatch");
        var state = source.state;
        var ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // 36 main inventory slots and 27 ender chest slots.
        var inventory = slots(state.getList("inventory").orElseThrow(), 36, ops);
        var enderChest = slots(state.getList("ender_chest").orElseThrow(), 27, ops);
        var equipment = EntityEquipment.CODEC.parse(ops, state.getCompound("equipment").orElseThrow()).getOrThrow();
        // The main-hand item is taken from the inventory at selected_slot below, so a separate
        // main-hand entry is refused.
        if (!equipment.get(EquipmentSlot.MAINHAND).isEmpty()) throw new IllegalArgumentException("Main hand must use its inventory slot");
        var effects = MobEffectInstance.CODEC.listOf().parse(ops, state.getList("effects").orElseThrow()).getOrThrow();
        var effectTypes = new HashSet<Holder<MobEffect>>();
        // Each effect type may appear once.
        for (var effect : effects) {
            if (!effectTypes.add(effect.getEffect())) throw new IllegalArgumentException("Duplicate profile effect");
        }
        var attributeState = AttributeInstance.Packed.LIST_CODEC.parse(ops, state.getList("attributes").orElseThrow()).getOrThrow();
        var attributeTypes = new HashSet<Holder<net.minecraft.world.entity.ai.attributes.Attribute>>();
        for (var attribute : attributeState) {
            // Each attribute may appear once with a finite base value, and each of its modifiers
            // once with a finite amount; NaN or infinity is refused.
            if (!attributeTypes.add(attribute.attribute()) || !Double.isFinite(attribute.baseValue())) {
                throw new IllegalArgumentException("Duplicate or non-finite profile attribute");
            }
            var modifiers = new HashSet<Identifier>();
            for (var modifier : attribute.modifiers()) {
                if (!modifiers.add(modifier.id()) || !Double.isFinite(modifier.amount())) {
                    throw new IllegalArgumentException("Duplicate or non-finite profile attribute modifier");
                }
            }
        }
        // The replacement map starts from the saved attributes; equipment and effect modifiers are
        // then added so MAX_HEALTH is final before the health check.
        var attributes = ((AttributesProfileAccess) player.getAttributes()).hworld$prepareReplacement(attributeState);
        var selectedSlot = NativeProfileProjection.integer(state, "selected_slot");
        for (var slot : EquipmentSlot.VALUES) {
            // The main-hand stack is whichever inventory entry sits at selected_slot, or empty if
            // none does.
            var stack = slot == EquipmentSlot.MAINHAND ? inventory.stream().filter(item -> item.slot() == selectedSlot)
                    .map(ItemStackWithSlot::stack).findFirst().orElse(ItemStack.EMPTY) : equipment.get(slot);
            // Broken stacks add nothing; removing the id first keeps a saved modifier with the
            // same id from clashing with the transient one.
            if (!stack.isEmpty() && !stack.isBroken()) stack.forEachModifier(slot, (attribute, modifier) -> {
                var instance = attributes.getInstance(attribute);
                // Attributes absent from the map are skipped.
                if (instance != null) {
                    instance.removeModifier(modifier.id());
                    instance.addTransientModifier(modifier);
                }
            });
        }
        // Effect modifiers are applied at each effect's stored amplifier.
        for (var effect : effects) effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        var statistics = statistics(player).hworld$decodeStatistics(source.stats.getAsJsonObject("stats"));
        // Copied so removing DataVersion leaves the Decoded untouched.
        var rawAdvancements = source.advancements.deepCopy();
        rawAdvancements.remove("DataVersion");
        var decodedAdvancements = ADVANCEMENTS.parse(JsonOps.INSTANCE, rawAdvancements).getOrThrow();
        // Keeps the order in which advancements were parsed.
        var advancements = new LinkedHashMap<AdvancementHolder, AdvancementProgress>();
        decodedAdvancements.forEach((id, value) -> {
            // Each id must resolve in the server's advancement manager, and every completed
            // criterion must exist on it; either failure aborts the whole prepare.
            var holder = player.level().getServer().getAdvancements().get(id);
            if (holder == null) throw new IllegalArgumentException("Missing profile advancement: " + id);
            for (var criterion : value.getCompletedCriteria()) {
                if (!holder.value().criteria().containsKey(criterion)) {
                    throw new IllegalArgumentException("Missing profile advancement criterion: " + id);
                }
            }
            // Binds the progress to the advancement's current requirements before it is stored.
            value.update(holder.value().requirements());
            advancements.put(holder, value);
        });
        var experience = state.getCompound("experience").orElseThrow();
        var enchantmentSeed = NativeProfileProjection.integer(experience, "seed");
        var score = NativeProfileProjection.integer(experience, "score");
        var food = NativeProfileProjection.food(state);
        var health = state.getFloat("health").orElseThrow();
        var absorption = state.getFloat("absorption").orElseThrow();
        // Health above the final maximum is refused, e.g. 24 against a MAX_HEALTH of 20 throws;
        // absorption is not bounded here.
        if (health > attributes.getValue(Attributes.MAX_HEALTH)) {
            throw new IllegalArgumentException("Profile health exceeds its maximum health");
        }
        return new Prepared(player, state, inventory, enderChest, equipment, effects, attributes, statistics,
                advancements, food, enchantmentSeed, score, health, absorption);
    }

    /**
     * Single-use result, bound to the exact player instance, its registry access and the server's
     * advancement manager as they were at prepare time.
     */
    public static final class Prepared {
        private final ServerPlayer ownerInstance;
        private final UUID player;
        private final RegistryAccess registries;
        private final ServerAdvancementManager advancementManager;
        private final CompoundTag state;
        private final CompoundTag food;
        private final List<ItemStackWithSlot> inventory;
        private final List<ItemStackWithSlot> enderChest;
        private final EntityEquipment equipment;
        private final List<MobEffectInstance> effects;
        private final AttributeMap attributes;
        private final Map<Stat<?>, Integer> statistics;
        private final Map<AdvancementHolder, AdvancementProgress> advancements;
        private final int enchantmentSeed;
        private final int score;
        private final float health;
        private final float absorption;
        /**
         * Set once apply has started changing the player.
         */
        private boolean consumed;

        private Prepared(ServerPlayer owner, CompoundTag state, List<ItemStackWithSlot> inventory,
                List<ItemStackWithSlot> enderChest, EntityEquipment equipment, List<MobEffectInstance> effects,
                AttributeMap attributes, Map<Stat<?>, Integer> statistics, Map<AdvancementHolder, AdvancementProgress> advancements,
                CompoundTag food, int enchantmentSeed, int score, float health, float absorption) {
            this.ownerInstance = owner;
            this.player = owner.getUUID();
            this.registries = owner.registryAccess();
            this.advancementManager = owner.level().getServer().getAdvancements();
            this.state = state;
            this.inventory = inventory;
            this.enderChest = enderChest;
            this.equipment = equipment;
            this.effects = effects;
            this.attributes = attributes;
            this.statistics = statistics;
            this.advancements = advancements;
            this.food = food;
            this.enchantmentSeed = enchantmentSeed;
            this.score = score;
            this.health = health;
            this.absorption = absorption;
        }

        /**
         * Reference checks on the player, registries and advancement manager make any prepared
         * profile fail if those objects changed between prepare and apply.
         */
        public void apply(ServerPlayer owner) {
            gameThread(owner);
            settledInventory(owner);
            if (this.consumed || this.ownerInstance != owner || !this.player.equals(owner.getUUID())
                    || this.registries != owner.registryAccess()
                    || this.advancementManager != owner.level().getServer().getAdvancements()) {
                throw new IllegalStateException("Consumed, foreign or stale prepared profile");
            }
            var preparedAttributes = ((AttributesProfileAccess) owner.getAttributes()).hworld$prepareReplacement(List.of());
            preparedAttributes.assignAllValues(this.attributes);
            this.consumed = true;
            // Old effect types are recorded before replacement so their removal can be sent to the
            // client.
            var previousEffects = owner.getActiveEffects().stream().map(MobEffectInstance::getEffect).toList();
            // Containers are cleared first, so slots absent from the profile end up empty.
            owner.getInventory().clearContent();
            for (var slot : this.inventory) owner.getInventory().setItem(slot.slot(), slot.stack());
            owner.getInventory().setSelectedSlot(state.getInt("selected_slot").orElseThrow());
            owner.getEnderChestInventory().clearContent();
            for (var slot : this.enderChest) owner.getEnderChestInventory().setItem(slot.slot(), slot.stack());
            ((LivingProfileAccess) owner).hworld$replaceEquipmentAndEffects(this.equipment, this.effects);
            // Assigned after equipment and effects are replaced, so the prepared values overwrite
            // whatever that replacement left in the map.
            owner.getAttributes().assignAllValues(preparedAttributes);
            var experience = state.getCompound("experience").orElseThrow();
            owner.experienceLevel = experience.getInt("level").orElseThrow();
            owner.totalExperience = experience.getInt("total").orElseThrow();
            owner.experienceProgress = experience.getFloat("progress").orElseThrow();
            ((PlayerProfileAccess) owner).hworld$setEnchantmentSeed(this.enchantmentSeed);
            owner.setScore(this.score);
            owner.getFoodData().readAdditionalSaveData(TagValueInput.create(ProblemReporter.DISCARDING, this.registries, this.food));
            // Set after the attributes, so the new maximum health is in place.
            owner.setHealth(this.health);
            ((LivingProfileAccess) owner).hworld$setRawAbsorption(this.absorption);
            statistics(owner).hworld$replaceStatistics(this.statistics, owner);
            advancements(owner).hworld$replaceProgress(this.advancements);
            // Resyncs the client: removes every old effect, sends every new one, then attributes,
            // held slot, experience and health.
            for (var effect : previousEffects) {
                owner.connection.send(new ClientboundRemoveMobEffectPacket(owner.getId(), effect));
            }
            for (var effect : this.effects) {
                owner.connection.send(new ClientboundUpdateMobEffectPacket(owner.getId(), effect, false));
            }
            owner.connection.send(new ClientboundUpdateAttributesPacket(owner.getId(), owner.getAttributes().getSyncableAttributes()));
            owner.connection.send(new ClientboundSetHeldSlotPacket(owner.getInventory().getSelectedSlot()));
            owner.connection.send(new ClientboundSetExperiencePacket(owner.experienceProgress, owner.totalExperience,
                    owner.experienceLevel));
            owner.connection.send(new ClientboundSetHealthPacket(owner.getHealth(), owner.getFoodData().getFoodLevel(),
                    owner.getFoodData().getSaturationLevel()));
            // Marks the inventory changed, resends the whole inventory menu and calls
            // resetSentInfo.
            owner.getInventory().setChanged();
            owner.inventoryMenu.sendAllDataToRemote();
            owner.resetSentInfo();
        }
    }

    /**
     * Each entry must fit in a container of the given size, use an unseen slot and hold a
     * non-empty stack; e.g. slot 36 with size 36 or two entries for slot 5 throw.
     */
    private static List<ItemStackWithSlot> slots(ListTag list, int size, DynamicOps<Tag> ops) {
        var parsed = ItemStackWithSlot.CODEC.listOf().parse(ops, list).getOrThrow();
        var seen = new HashSet<Integer>();
        for (var item : parsed) {
            if (!item.isValidInContainer(size) || !seen.add(item.slot()) || item.stack().isEmpty()) {
                throw new IllegalArgumentException("Invalid or duplicate profile inventory slot");
            }
        }
        return parsed;
    }

    /**
     * Requires a live connection, the player's own inventory menu as the open container, nothing
     * on the cursor and an empty crafting grid, since items held there are outside the inventory
     * lists.
     */
    private static void settledInventory(ServerPlayer player) {
        if (player.connection == null || player.containerMenu != player.inventoryMenu
                || !player.inventoryMenu.getCarried().isEmpty() || !player.inventoryMenu.getCraftSlots().isEmpty()) {
            throw new IllegalStateException("Profile transfer requires a closed, settled inventory");
        }
    }

    private static StatisticsProfileAccess statistics(ServerPlayer player) {
        return (StatisticsProfileAccess) player.getStats();
    }

    private static AdvancementsProfileAccess advancements(ServerPlayer player) {
        return (AdvancementsProfileAccess) player.getAdvancements();
    }

    /**
     * Data version of the running game, stamped on captures and required by decode.
     */
    private static int version() {
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }

    /**
     * Compact JSON encoded as UTF-8; decode and decodedPayload read it back with the same charset.
     */
    private static byte[] jsonBytes(JsonElement value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Player state is only read or written on the server's own thread.
     */
    private static void gameThread(ServerPlayer player) {
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Player profile access requires the server thread");
        }
    }
}
