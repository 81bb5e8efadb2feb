// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress (progress on one advancement); not the game's code.
package net.minecraft.advancements;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Saved as {"criteria": {name: obtained instant}, "done": bool}; "done" is recomputed on load. */
public class AdvancementProgress {
    private static final Codec<Instant> INSTANT = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(Instant.parse(text));
        } catch (DateTimeParseException invalid) {
            return DataResult.error(() -> "Invalid criterion time: " + text);
        }
    }, Instant::toString);
    public static final Codec<AdvancementProgress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, INSTANT).optionalFieldOf("criteria", Map.of()).forGetter(progress -> progress.obtained),
            Codec.BOOL.optionalFieldOf("done", false).forGetter(AdvancementProgress::isDone)
    ).apply(instance, (criteria, done) -> new AdvancementProgress(criteria)));

    private final Map<String, Instant> obtained;
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    public AdvancementProgress() {
        this(Map.of());
    }

    private AdvancementProgress(Map<String, Instant> obtained) {
        this.obtained = new LinkedHashMap<>(obtained);
    }

    /** Adopts the requirements; obtained criteria they do not name are dropped. */
    public void update(AdvancementRequirements requirements) {
        obtained.keySet().retainAll(requirements.names());
        this.requirements = requirements;
    }

    public boolean isDone() {
        return requirements.test(obtained::containsKey);
    }

    public boolean hasProgress() {
        return !obtained.isEmpty();
    }

    public Iterable<String> getCompletedCriteria() {
        return Map.copyOf(obtained).keySet();
    }

    /** Marks a criterion of the requirements obtained now; false when unknown or already obtained. */
    public boolean grantProgress(String criterion) {
        return requirements.names().contains(criterion) && obtained.putIfAbsent(criterion, Instant.now()) == null;
    }

    public boolean revokeProgress(String criterion) {
        return obtained.remove(criterion) != null;
    }
}
