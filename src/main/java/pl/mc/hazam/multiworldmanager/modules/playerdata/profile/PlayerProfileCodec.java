/*
 * Converts player profiles to and from a gzip-compressed NBT envelope, and checks the player-state
 * NBT and the stats and advancements JSON on the way in and on the way out. prepare and
 * validatePayload check a fresh payload through validatedStateBytes. encode builds the root
 * compound, adds a SHA-256 over its fields and gzips it into a size-capped sink. decode reverses
 * this, checking the exact key sets, identity, data version and checksum before checking the
 * payload again. Every step reads the shared byte, depth and element limits and
 * currentDataVersion, and failures surface as ProfileStorageException with a CORRUPT,
 * LIMIT_EXCEEDED, UNSUPPORTED_VERSION or CONFLICT code.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.profile;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

public final class PlayerProfileCodec {
    /**
     * Format 2 envelopes carry no publication compound, while format 3 adds one and extends the
     * checksum to cover it.
     */
    private static final int LEGACY_FORMAT_VERSION = 2;
    private static final int FORMAT_VERSION = 3;
    /**
     * decode requires the envelope's keys to equal this set exactly, adding "publication" for
     * format 3, so a missing or extra key is rejected.
     */
    private static final Set<String> ROOT_KEYS = Set.of("format_version", "data_version", "group_id", "player_uuid", "revision", "saved_at", "state_nbt", "stats_json_utf8", "advancements_json_utf8", "sha256");
    /**
     * Exact key set of the publication compound; publication(CompoundTag) rejects any other set.
     */
    private static final Set<String> PUBLICATION_KEYS = Set.of("player", "operation", "session", "ledger_revision", "kind", "phase", "from", "to", "source", "target", "role", "previous_revision");
    /**
     * Exact top-level sections of the player-state compound, enforced by validateState.
     */
    private static final Set<String> STATE_KEYS = Set.of("inventory", "ender_chest", "equipment", "attributes", "selected_slot", "experience", "health", "absorption", "food", "effects");
    private final ProfileStorageLimits limits;
    /**
     * The only data version that encode and decode accept, and the value each JSON payload's
     * DataVersion must equal.
     */
    private final int currentDataVersion;

    public PlayerProfileCodec(ProfileStorageLimits limits, int currentDataVersion) {
        this.limits = Objects.requireNonNull(limits);
        // Versions below 1 are refused here, so requireVersion can compare against a known
        // positive value.
        if (currentDataVersion < 1) throw new IllegalArgumentException("Missing Minecraft data version");
        this.currentDataVersion = currentDataVersion;
    }

    public PlayerProfile prepare(ProfileKey key, long revision, CompoundTag state, byte[] stats, byte[] advancements)
            throws IOException {
        Objects.requireNonNull(key); Objects.requireNonNull(state); Objects.requireNonNull(stats); Objects.requireNonNull(advancements);
        // A nonpositive revision is reported as CONFLICT rather than CORRUPT, because it comes
        // from the caller and not from stored data.
        if (revision < 1) throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "Profile revision must be positive");
        // Oversized stats and advancements are rejected before they are cloned.
        checkSize((long) stats.length + advancements.length, limits.uncompressedBytes());
        // The clones are validated and stored, so later changes to the caller's arrays cannot
        // alter the checked content.
        byte[] frozenStats = stats.clone(); byte[] frozenAdvancements = advancements.clone();
        byte[] encodedState = validatedStateBytes(state, frozenStats, frozenAdvancements);
        // savedAt is taken from the wall clock in epoch milliseconds when the profile is prepared.
        return new PlayerProfile(key, currentDataVersion, revision, Instant.now().toEpochMilli(),
                encodedState, frozenStats, frozenAdvancements, limits);
    }

    /**
     * Returns the state decoded after the round trip, so callers get the form that reading stored
     * bytes would produce.
     */
    public CompoundTag validatePayload(CompoundTag state, byte[] stats, byte[] advancements) throws IOException {
        return readNbt(validatedStateBytes(state, stats, advancements), limits);
    }

    // Validates the state both before and after an NBT round trip so the stored bytes are known to decode cleanly.
    private byte[] validatedStateBytes(CompoundTag state, byte[] stats, byte[] advancements) throws IOException {
        // Cheap early check; the check below repeats it once the encoded state size is known.
        // Example with a limit of 1000: stats 300 and advancements 200 pass here, but a 600-byte
        // state gives 1100 there and fails.
        checkSize((long) stats.length + advancements.length, limits.uncompressedBytes());
        // writeNbt also caps its own output at the uncompressed limit, so a huge state fails with
        // LIMIT_EXCEEDED while it is being written.
        validateState(state); byte[] encodedState = writeNbt(state, limits.uncompressedBytes());
        // Validating the decoded copy confirms that the stored bytes read back into an acceptable
        // state, not just the live object.
        validateState(readNbt(encodedState, limits));
        validateJson(stats, true, currentDataVersion); validateJson(advancements, false, currentDataVersion);
        checkSize((long) encodedState.length + stats.length + advancements.length, limits.uncompressedBytes());
        return encodedState;
    }

    public byte[] encode(PlayerProfile profile) throws IOException {
        // A profile from another data version cannot be re-encoded; it must be migrated first.
        requireVersion(profile.dataVersion());
        // The presence of publication alone decides the format, and digest must receive the same
        // format for decode's recomputation to match.
        int format = profile.publication() == null ? LEGACY_FORMAT_VERSION : FORMAT_VERSION;
        CompoundTag root = new CompoundTag();
        root.putInt("format_version", format); root.putInt("data_version", profile.dataVersion());
        root.putString("group_id", profile.key().groupId().toString());
        root.putString("player_uuid", profile.key().playerId().toString());
        root.putLong("revision", profile.revision()); root.putLong("saved_at", profile.savedAt());
        root.putByteArray("state_nbt", profile.stateBytes());
        root.putByteArray("stats_json_utf8", profile.statsBytes());
        root.putByteArray("advancements_json_utf8", profile.advancementsBytes());
        if (profile.publication() != null) root.put("publication", publication(profile.publication()));
        // The checksum is computed from the profile's fields rather than the serialized root,
        // which is why decode can rebuild it from parsed values.
        root.putByteArray("sha256", digest(profile, format));
        byte[] raw = writeNbt(root, limits.uncompressedBytes());
        // The gzip output is capped at the compressed limit, separately from the raw NBT cap
        // above.
        LimitedOutput bytes = new LimitedOutput(limits.compressedBytes());
        // Closing the gzip stream writes its trailer, so the bytes are read only after the try
        // block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) { gzip.write(raw); }
        return bytes.toByteArray();
    }

    public PlayerProfile decode(byte[] compressed, ProfileKey expected) throws IOException {
        // Compressed length is checked before any decompression work starts.
        Objects.requireNonNull(expected); checkSize(compressed.length, limits.compressedBytes());
        try {
            byte[] raw;
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
                 LimitedOutput out = new LimitedOutput(limits.uncompressedBytes())) {
                // Decompression writes into a capped sink, so a small input that expands past the
                // uncompressed limit fails with LIMIT_EXCEEDED instead of growing without bound.
                gzip.transferTo(out); raw = out.toByteArray();
            }
            // The format is read first because it decides which envelope keys are expected.
            CompoundTag root = readNbt(raw, limits); int format = requiredInt(root, "format_version");
            if (format != LEGACY_FORMAT_VERSION && format != FORMAT_VERSION)
                throw new ProfileStorageException(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Unsupported profile format version");
            Set<String> expectedKeys = new HashSet<>(ROOT_KEYS);
            if (format == FORMAT_VERSION) expectedKeys.add("publication");
            if (!root.keySet().equals(expectedKeys)) throw corrupt("Incomplete or unexpected profile envelope");
            // There is no automatic migration; any data version other than the current one is
            // refused as UNSUPPORTED_VERSION.
            int version = requiredInt(root, "data_version"); requireVersion(version);
            // A missing group or player string becomes "", which cannot equal a UUID's text, so
            // absence is treated as a mismatch.
            if (!expected.groupId().toString().equals(root.getString("group_id").orElse("")) ||
                    !expected.playerId().toString().equals(root.getString("player_uuid").orElse("")))
                throw corrupt("Player/group identity does not match the requested profile");
            long revision = requiredLong(root, "revision"); long savedAt = requiredLong(root, "saved_at");
            // Revisions start at 1 and timestamps cannot be negative.
            if (revision < 1 || savedAt < 0) throw corrupt("Invalid profile revision or timestamp");
            byte[] state = requiredBytes(root, "state_nbt"), stats = requiredBytes(root, "stats_json_utf8"),
                    advancements = requiredBytes(root, "advancements_json_utf8");
            // Legacy envelopes yield a null proof; format 3 requires the compound and parses it
            // strictly.
            ProfilePublication proof = format == LEGACY_FORMAT_VERSION ? null : publication(root.getCompound("publication")
                    .orElseThrow(() -> corrupt("Missing publication proof")));
            PlayerProfile profile = new PlayerProfile(expected, version, revision, savedAt, state, stats, advancements, limits, proof);
            // MessageDigest.isEqual compares the stored and recomputed digests without stopping at
            // the first differing byte.
            if (!MessageDigest.isEqual(requiredBytes(root, "sha256"), digest(profile, format))) throw corrupt("Profile checksum mismatch");
            // Payload contents are checked after the checksum, against the version read from the
            // envelope.
            validateState(readNbt(state, limits)); validateJson(stats, true, version);
            validateJson(advancements, false, version); return profile;
        } catch (ProfileStorageException e) { throw e; } catch (IOException | RuntimeException e) {
            throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid or incomplete profile data", e);
        }
    }

    /**
     * Shared parser that enforces the byte limit before parsing and the byte and depth accounting
     * during it.
     */
    static CompoundTag readNbt(byte[] bytes, ProfileStorageLimits limits) throws IOException {
        checkSize(bytes.length, limits.uncompressedBytes());
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            CompoundTag tag = NbtIo.read(input, new NbtAccounter(limits.uncompressedBytes(), limits.depth()));
            // Any byte after the first tag is rejected, so the input must hold exactly one NBT
            // compound.
            if (input.read() != -1) throw corrupt("Trailing NBT data"); return tag;
        } catch (RuntimeException e) { throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "NBT allocation/depth limit exceeded or malformed data", e); }
    }

    private static byte[] writeNbt(CompoundTag tag, int limit) throws IOException {
        LimitedOutput bytes = new LimitedOutput(limit);
        // Closing the DataOutputStream flushes it into the capped sink before the bytes are read.
        try (DataOutputStream output = new DataOutputStream(bytes)) { NbtIo.writeUnnamedTag(tag, output); }
        return bytes.toByteArray();
    }

    private void validateState(CompoundTag state) throws IOException {
        if (!state.keySet().equals(STATE_KEYS)) throw corrupt("Player-state sections are incomplete or contain non-profile data");
        // The one-element array is a counter shared across the recursive calls, so the element
        // limit covers the whole tree.
        int[] count = {0}; validateNbt(state, 0, count);
        if (!(state.get("equipment") instanceof CompoundTag)) throw corrupt("Missing profile equipment section");
        // Each list section must exist and hold only compounds; an empty list passes.
        for (String key : List.of("inventory", "ender_chest", "attributes", "effects")) {
            ListTag list = state.getList(key).orElseThrow(() -> corrupt("Missing profile list: " + key));
            for (Tag value : list) if (!(value instanceof CompoundTag)) throw corrupt("Profile list entries must be compounds: " + key);
        }
        // Hotbar slots are 0 to 8, so 9 or -1 is rejected.
        int slot = requiredInt(state, "selected_slot"); if (slot < 0 || slot > 8) throw corrupt("Invalid selected hotbar slot");
        // number rejects a missing key, because it falls back to NaN, as well as infinities and
        // negatives.
        number(state, "health", 0, Float.MAX_VALUE); number(state, "absorption", 0, Float.MAX_VALUE);
        CompoundTag xp = state.getCompound("experience").orElseThrow(() -> corrupt("Missing experience section"));
        // Level and total must be nonnegative IntTags, and progress must lie in the closed range 0
        // to 1.
        integer(xp, "level"); integer(xp, "total"); number(xp, "progress", 0, 1);
        CompoundTag food = state.getCompound("food").orElseThrow(() -> corrupt("Missing food section"));
        integer(food, "level"); number(food, "saturation", 0, Float.MAX_VALUE); number(food, "exhaustion", 0, Float.MAX_VALUE);
    }

    /**
     * The root is at depth 0, and every tag, containers included, counts once. Example: a compound
     * holding two ints counts 3 elements and reaches depth 1.
     */
    private void validateNbt(Tag tag, int depth, int[] count) throws IOException {
        if (depth > limits.depth() || ++count[0] > limits.elements())
            throw new ProfileStorageException(ProfileStorageException.Code.LIMIT_EXCEEDED, "NBT complexity limit exceeded");
        if (tag instanceof CompoundTag compound) for (Map.Entry<String, Tag> entry : compound.entrySet())
            validateNbt(entry.getValue(), depth + 1, count);
        else if (tag instanceof ListTag list) for (Tag child : list) validateNbt(child, depth + 1, count);
    }

    // Strict UTF-8 JSON object with unique keys, a matching DataVersion and, for stats, a "stats" object.
    private void validateJson(byte[] bytes, boolean stats, int version) throws IOException {
        // REPORT makes invalid UTF-8 raise an error instead of being silently replaced.
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes),
                StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)))) {
            // STRICT mode refuses lenient syntax such as unquoted names or comments.
            reader.setStrictness(Strictness.STRICT);
            if (reader.peek() != JsonToken.BEGIN_OBJECT) throw corrupt("Profile JSON must be an object");
            reader.beginObject(); HashSet<String> keys = new HashSet<>(); int[] count = {0};
            boolean dataVersion = false, statistics = false;
            while (reader.hasNext()) {
                // Top-level fields share the counter with nested values, so each field uses one
                // slot here and another in jsonValue.
                if (++count[0] > limits.elements()) throw new ProfileStorageException(ProfileStorageException.Code.LIMIT_EXCEEDED, "JSON complexity limit exceeded");
                String key = reader.nextName(); if (!keys.add(key)) throw corrupt("Duplicate profile JSON field");
                if ("DataVersion".equals(key)) {
                    // The number's literal text must equal the version exactly. With version 100,
                    // "100" matches but "100.0" does not. The value is consumed here, so the loop
                    // continues without calling jsonValue.
                    if (reader.peek() != JsonToken.NUMBER || !reader.nextString().equals(Integer.toString(version)))
                        throw corrupt("JSON data version mismatch");
                    dataVersion = true; continue;
                }
                // Only stats payloads need a "stats" object; its contents are then checked like
                // any other value by jsonValue.
                if (stats && "stats".equals(key)) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) throw corrupt("Statistics section must be an object");
                    statistics = true;
                }
                // Top-level values start at depth 1, so nesting is limited by the same depth
                // setting as the NBT.
                jsonValue(reader, 1, count);
            }
            reader.endObject();
            // END_DOCUMENT must follow, which rejects a second top-level value after the object.
            if (!dataVersion || (stats && !statistics) || reader.peek() != JsonToken.END_DOCUMENT)
                throw corrupt("Incomplete or trailing profile JSON");
        }
    }

    private void jsonValue(JsonReader reader, int depth, int[] count) throws IOException {
        if (depth > limits.depth() || ++count[0] > limits.elements())
            throw new ProfileStorageException(ProfileStorageException.Code.LIMIT_EXCEEDED, "JSON complexity limit exceeded");
        switch (reader.peek()) {
            case BEGIN_OBJECT -> { reader.beginObject(); HashSet<String> names = new HashSet<>();
                // Duplicate names are rejected at every nesting level, not just at the top.
                while (reader.hasNext()) { if (!names.add(reader.nextName())) throw corrupt("Duplicate JSON field"); jsonValue(reader, depth + 1, count); }
                reader.endObject(); }
            case BEGIN_ARRAY -> { reader.beginArray(); while (reader.hasNext()) jsonValue(reader, depth + 1, count); reader.endArray(); }
            // Numbers are read as strings, so no numeric conversion or range check happens here.
            case STRING, NUMBER -> reader.nextString(); case BOOLEAN -> reader.nextBoolean(); case NULL -> reader.nextNull();
            default -> throw corrupt("Malformed profile JSON value");
        }
    }

    private void requireVersion(int version) throws ProfileStorageException {
        if (version != currentDataVersion)
            throw new ProfileStorageException(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Profile requires explicit Minecraft data-version migration");
    }
    /**
     * Requires an IntTag whose value is at least zero.
     */
    private static void integer(CompoundTag tag, String key) throws IOException { if (requiredInt(tag, key) < 0) throw corrupt("Missing or invalid nonnegative integer: " + key); }
    private static int requiredInt(CompoundTag tag, String key) throws IOException {
        // The exact tag type is checked first, so other numeric tag types are refused.
        if (!(tag.get(key) instanceof IntTag)) throw corrupt("Missing or invalid integer: " + key);
        return tag.getInt(key).orElseThrow();
    }
    private static long requiredLong(CompoundTag tag, String key) throws IOException {
        // Only a LongTag is accepted, so a revision or timestamp stored as an int is refused.
        if (!(tag.get(key) instanceof LongTag)) throw corrupt("Missing or invalid long: " + key);
        return tag.getLong(key).orElseThrow();
    }
    private static void number(CompoundTag tag, String key, float min, float max) throws IOException {
        float value = tag.getFloat(key).orElse(Float.NaN); if (!Float.isFinite(value) || value < min || value > max) throw corrupt("Missing or invalid profile number: " + key);
    }
    /**
     * A missing or non-byte-array section becomes CORRUPT, naming the missing key.
     */
    private static byte[] requiredBytes(CompoundTag tag, String key) throws IOException { return tag.getByteArray(key).orElseThrow(() -> corrupt("Missing profile byte section: " + key)); }

    // Checksum covers every envelope field; format 3 additionally covers the publication proof.
    private static byte[] digest(PlayerProfile profile, int format) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Bytes go to a null sink, so only the digest sees them.
            try (DataOutputStream out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
                out.writeInt(format); out.writeInt(profile.dataVersion());
                // writeUTF prefixes each string with its length, and the arrays below carry int
                // lengths, so field boundaries cannot shift between fields.
                out.writeUTF(profile.key().groupId().toString()); out.writeUTF(profile.key().playerId().toString());
                out.writeLong(profile.revision()); out.writeLong(profile.savedAt());
                for (byte[] bytes : List.of(profile.stateBytes(), profile.statsBytes(), profile.advancementsBytes())) { out.writeInt(bytes.length); out.write(bytes); }
                if (format == FORMAT_VERSION) {
                    // Format 3 requires a publication; a null one here throws rather than
                    // producing a format-2-style digest.
                    ProfilePublication p = Objects.requireNonNull(profile.publication());
                    out.writeUTF(p.playerId().toString()); out.writeUTF(p.operationId().toString()); out.writeUTF(p.sessionId().toString());
                    out.writeLong(p.ledgerRevision()); out.writeUTF(p.kind().name()); out.writeUTF(p.phase().name());
                    out.writeUTF(p.sourceGroup()); out.writeUTF(p.targetGroup()); digestPosition(out, p.source()); digestPosition(out, p.target());
                    out.writeUTF(p.role().name()); out.writeLong(p.previousRevision());
                }
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * Writes the publication with the names listed in PUBLICATION_KEYS; the reader below must stay
     * in step with it.
     */
    private static CompoundTag publication(ProfilePublication p) {
        CompoundTag tag = new CompoundTag();
        tag.putString("player", p.playerId().toString()); tag.putString("operation", p.operationId().toString());
        tag.putString("session", p.sessionId().toString()); tag.putLong("ledger_revision", p.ledgerRevision());
        tag.putString("kind", p.kind().name()); tag.putString("phase", p.phase().name());
        tag.putString("from", p.sourceGroup()); tag.putString("to", p.targetGroup());
        tag.put("source", position(p.source())); tag.put("target", position(p.target()));
        tag.putString("role", p.role().name()); tag.putLong("previous_revision", p.previousRevision()); return tag;
    }
    private static ProfilePublication publication(CompoundTag tag) throws IOException {
        // Enum valueOf and getCompound().orElseThrow() throw runtime exceptions on bad input, and
        // decode maps these to CORRUPT.
        if (!tag.keySet().equals(PUBLICATION_KEYS)) throw corrupt("Incomplete or unexpected publication proof");
        return new ProfilePublication(uuid(tag, "player"), uuid(tag, "operation"), uuid(tag, "session"),
                requiredLong(tag, "ledger_revision"), PlayerTransferState.Kind.valueOf(text(tag, "kind")),
                PlayerTransferState.Phase.valueOf(text(tag, "phase")), text(tag, "from"), text(tag, "to"),
                position(tag.getCompound("source").orElseThrow()), position(tag.getCompound("target").orElseThrow()),
                ProfilePublication.Role.valueOf(text(tag, "role")), requiredLong(tag, "previous_revision"));
    }
    private static CompoundTag position(TransferPosition p) {
        CompoundTag tag = new CompoundTag(); tag.putInt("world", p.worldId()); tag.putString("dimension", p.dimension());
        tag.putDouble("x", p.x()); tag.putDouble("y", p.y()); tag.putDouble("z", p.z());
        tag.putFloat("yaw", p.yaw()); tag.putFloat("pitch", p.pitch()); return tag;
    }
    private static TransferPosition position(CompoundTag tag) throws IOException {
        // Coordinates must be DoubleTags and angles FloatTags; world and dimension are checked by
        // requiredInt and text.
        if (!tag.keySet().equals(Set.of("world", "dimension", "x", "y", "z", "yaw", "pitch")) || !(tag.get("x") instanceof DoubleTag) ||
                !(tag.get("y") instanceof DoubleTag) || !(tag.get("z") instanceof DoubleTag) || !(tag.get("yaw") instanceof FloatTag) ||
                !(tag.get("pitch") instanceof FloatTag)) throw corrupt("Invalid publication position");
        return new TransferPosition(requiredInt(tag, "world"), text(tag, "dimension"), tag.getDouble("x").orElseThrow(),
                tag.getDouble("y").orElseThrow(), tag.getDouble("z").orElseThrow(), tag.getFloat("yaw").orElseThrow(),
                tag.getFloat("pitch").orElseThrow());
    }
    private static UUID uuid(CompoundTag tag, String key) throws IOException {
        // UUID.fromString accepts forms such as uppercase hex, so the round-trip comparison admits
        // only the lowercase canonical text.
        String value = text(tag, key); UUID id = UUID.fromString(value); if (!id.toString().equals(value)) throw corrupt("Noncanonical publication identity"); return id;
    }
    /**
     * The StringTag check comes first, so a value of another tag type is refused.
     */
    private static String text(CompoundTag tag, String key) throws IOException { if (!(tag.get(key) instanceof StringTag)) throw corrupt("Invalid publication string: " + key); return tag.getString(key).orElseThrow(); }
    /**
     * Field order matches the position compound, and it must not change or stored checksums will
     * stop matching.
     */
    private static void digestPosition(DataOutput out, TransferPosition p) throws IOException {
        out.writeInt(p.worldId()); out.writeUTF(p.dimension()); out.writeDouble(p.x()); out.writeDouble(p.y());
        out.writeDouble(p.z()); out.writeFloat(p.yaw()); out.writeFloat(p.pitch());
    }

    /**
     * The length is a long, so adding two large array lengths cannot overflow before the
     * comparison.
     */
    private static void checkSize(long length, int limit) throws ProfileStorageException { if (length > limit) throw new ProfileStorageException(ProfileStorageException.Code.LIMIT_EXCEEDED, "Profile byte limit exceeded"); }
    /**
     * Returns rather than throws, so callers can use it in orElseThrow lambdas as well as in throw
     * statements.
     */
    private static ProfileStorageException corrupt(String message) { return new ProfileStorageException(ProfileStorageException.Code.CORRUPT, message); }

    // In-memory sink that rejects any write which would exceed a fixed byte limit.
    private static final class LimitedOutput extends OutputStream {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(); private final int limit;
        LimitedOutput(int limit) { this.limit = limit; }
        @Override public void write(int value) throws IOException { check(1); bytes.write(value); }
        @Override public void write(byte[] source, int offset, int length) throws IOException { check(length); bytes.write(source, offset, length); }
        byte[] toByteArray() { return bytes.toByteArray(); }
        /**
         * Comparing against the remaining capacity avoids overflow in size plus added, and
         * negative lengths are refused. Example with a limit of 10: at size 8, adding 3 exceeds
         * the remaining 2 and throws.
         */
        private void check(int added) throws IOException { if (added < 0 || added > limit - bytes.size()) throw new ProfileStorageException(ProfileStorageException.Code.LIMIT_EXCEEDED, "Profile byte limit exceeded"); }
    }
}
