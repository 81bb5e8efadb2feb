// Stand-in for Minecraft's net.minecraft.advancements.Advancement (an advancement definition); not the game's code.
package net.minecraft.advancements;

import java.util.Map;

public record Advancement(Map<String, Criterion> criteria, AdvancementRequirements requirements) {
    public Advancement {
        criteria = Map.copyOf(criteria);
    }
}
