// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements (one player's advancement progress); not the game's code.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** The advancements file holds {id: progress, ..., "DataVersion": N}, advancements without progress left out. */
public class PlayerAdvancements {
    private static final Codec<Map<Identifier, AdvancementProgress>> FILE_CODEC =
            Codec.unboundedMap(Identifier.CODEC, AdvancementProgress.CODEC);

    private final Path playerSavePath;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private final Set<AdvancementHolder> visible = new HashSet<>();
    private final Set<AdvancementHolder> progressChanged = new HashSet<>();
    private final Set<AdvancementNode> rootsToUpdate = new HashSet<>();
    private ServerPlayer player;
    private AdvancementHolder lastSelectedTab;
    private boolean isFirstPacket = true;

    /** Reads the file when it exists; progress on advancements the manager does not know is dropped. */
    public PlayerAdvancements(ServerAdvancementManager manager, Path playerSavePath, ServerPlayer player) {
        this.playerSavePath = playerSavePath;
        this.player = player;
        load(manager);
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    private void load(ServerAdvancementManager manager) {
        if (Files.isRegularFile(playerSavePath)) {
            JsonObject json;
            try {
                json = JsonParser.parseString(Files.readString(playerSavePath, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException failure) {
                // The game logs a file it cannot read or parse and goes on without it; this stub
                // throws instead.
                throw new UncheckedIOException("Couldn't read advancements file " + playerSavePath, failure);
            }
            // The game passes older files through the data fixer using this version; this stub
            // drops the field and reads every file as current.
            json.remove("DataVersion");
            FILE_CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().forEach((id, saved) -> {
                AdvancementHolder holder = manager.get(id);
                if (holder != null) {
                    saved.update(holder.value().requirements());
                    progress.put(holder, saved);
                    progressChanged.add(holder);
                    markForVisibilityUpdate(holder);
                }
            });
        }
        registerListeners(manager);
    }

    /** Criterion triggers would be listened to here; the stand-in grants criteria only through award. */
    private void registerListeners(ServerAdvancementManager manager) {
    }

    public void clearTriggers() {
    }

    public void save() {
        Map<Identifier, AdvancementProgress> saved = new LinkedHashMap<>();
        progress.forEach((holder, value) -> {
            if (value.hasProgress()) saved.put(holder.id(), value);
        });
        JsonObject json = ((JsonElement) FILE_CODEC.encodeStart(JsonOps.INSTANCE, saved).getOrThrow()).getAsJsonObject();
        json.addProperty("DataVersion", net.minecraft.SharedConstants.getCurrentVersion().dataVersion().version());
        try {
            Files.createDirectories(playerSavePath.getParent());
            Files.writeString(playerSavePath, json.toString(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new UncheckedIOException("Couldn't save advancements file " + playerSavePath, failure);
        }
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, holder -> {
            AdvancementProgress started = new AdvancementProgress();
            started.update(holder.value().requirements());
            return started;
        });
    }

    /** Grants one criterion; true when it was newly obtained. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        // When an advancement becomes complete, the game also grants its rewards and may announce
        // it in chat; this stub only records the criterion.
        boolean granted = getOrStartProgress(advancement).grantProgress(criterion);
        if (granted) {
            progressChanged.add(advancement);
            markForVisibilityUpdate(advancement);
        }
        return granted;
    }

    /** Takes one criterion back; true when it had been obtained. */
    public boolean revoke(AdvancementHolder advancement, String criterion) {
        boolean revoked = getOrStartProgress(advancement).revokeProgress(criterion);
        if (revoked) {
            progressChanged.add(advancement);
            markForVisibilityUpdate(advancement);
        }
        return revoked;
    }

    private void markForVisibilityUpdate(AdvancementHolder advancement) {
        rootsToUpdate.add(new AdvancementNode(advancement));
    }

    public void setSelectedTab(AdvancementHolder advancement) {
        lastSelectedTab = advancement;
    }

    /**
     * Sends what changed since the last flush (everything on the first one): advancements that
     * became visible and the changed progress.
     */
    public void flushDirty(ServerPlayer receiver, boolean showAdvancements) {
        if (isFirstPacket || !rootsToUpdate.isEmpty() || !progressChanged.isEmpty()) {
            // The game works out visibility from the advancement tree and display settings, and it
            // can report removals. Here, any advancement with a progress entry becomes visible
            // once, and the removed set is always empty.
            List<AdvancementHolder> added = rootsToUpdate.stream().map(AdvancementNode::holder)
                    .filter(holder -> progress.containsKey(holder) && visible.add(holder)).toList();
            Map<Identifier, AdvancementProgress> changed = new LinkedHashMap<>();
            progressChanged.forEach(holder -> {
                if (visible.contains(holder)) changed.put(holder.id(), progress.get(holder));
            });
            if (!added.isEmpty() || !changed.isEmpty() || isFirstPacket) {
                receiver.connection.send(new ClientboundUpdateAdvancementsPacket(isFirstPacket, added, Set.of(), changed,
                        showAdvancements));
            }
        }
        isFirstPacket = false;
        rootsToUpdate.clear();
        progressChanged.clear();
    }
}
