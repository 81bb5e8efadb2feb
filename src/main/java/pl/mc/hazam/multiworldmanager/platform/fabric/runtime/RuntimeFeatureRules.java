/*
 * Applies per-world rules to dungeons, desert wells, amethyst geodes and fossils during chunk
 * generation. validate checks the rules through VanillaFeatureRules, then resolves every biome,
 * mob and placed-feature id against the server registries. nativeRule maps a vanilla feature to
 * its family's rule for the native placement. decorate places custom-placement families itself: it
 * seeds a random from the world seed, the chunk position and the family, rolls 1 in rarity, then
 * tries a number of positions that pass the height and biome checks. Both methods do nothing when
 * the dimension's active definition has no feature rules.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import pl.mc.hazam.multiworldmanager.api.generator.FeatureGenerationRule;
import pl.mc.hazam.multiworldmanager.modules.generator.model.VanillaFeatureRules;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class RuntimeFeatureRules {
    /**
     * Maps configured feature ids to family names; both fossil variants share the "fossils" rule.
     * A feature whose id is not listed here gets no rule from nativeRule.
     */
    private static final Map<String, String> FAMILIES = Map.of(
        "minecraft:monster_room", "dungeons",
        "minecraft:desert_well", "desert_wells",
        "minecraft:amethyst_geode", "amethyst_geodes",
        "minecraft:fossil_coal", "fossils",
        "minecraft:fossil_diamonds", "fossils"
    );

    private RuntimeFeatureRules() {}
    /**
     * Works on the map returned by VanillaFeatureRules.validate, not on the input. An unknown
     * placed-feature id makes getOrThrow throw, so a bad rule set fails here and not during
     * generation.
     */
    public static Map<String, FeatureGenerationRule> validate(MinecraftServer server,Map<String,FeatureGenerationRule> rules){var checked=VanillaFeatureRules.validate(rules);checked.forEach((id,rule)->{RuntimeGenerationRules.validate(server,rule.settings());for(String placed:VanillaFeatureRules.PLACED_IDS.get(id))server.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE).getOrThrow(ResourceKey.create(Registries.PLACED_FEATURE,Identifier.parse(placed)));});return checked;}
    /**
     * Returns null when the dimension has no active definition, has no feature rules, or the
     * feature's id is not in FAMILIES. A feature without a registry key maps to "", which matches
     * no family. Otherwise it returns the family's rule, which may itself be null.
     */
    public static FeatureGenerationRule nativeRule(WorldGenLevel level,PlacedFeature feature){var definition=RuntimeWorldDefinitions.active(level.getLevel().getServer(),level.getLevel().dimension());if(definition==null||definition.featureRules().isEmpty())return null;String id=feature.feature().unwrapKey().map(key->key.identifier().toString()).orElse("");String family=FAMILIES.get(id);return family==null?null:definition.featureRules().get(family);}
    // Places enabled custom-placement features with a per-chunk, per-family deterministic random.
    public static void decorate(WorldGenLevel level,ChunkAccess chunk,ChunkGenerator generator){var definition=RuntimeWorldDefinitions.active(level.getLevel().getServer(),level.getLevel().dimension());if(definition==null||definition.featureRules().isEmpty())return;for(String family:List.of("amethyst_geodes","desert_wells","dungeons","fossils")){var rule=definition.featureRules().get(family);if(rule==null||!rule.enabled()||!rule.customPlacement())continue;var random=RandomSource.create(level.getSeed()^chunk.getPos().pack()*(-7046029254386353131L)^family.hashCode());int rarity=rule.rarity()==null?switch(family){case "dungeons"->1;case "fossils"->64;case "desert_wells"->1000;default->24;}:rule.rarity();if(random.nextInt(rarity)!=0)continue;int count=rule.attemptsPerChunk()==null?(family.equals("dungeons")?14:family.equals("fossils")?2:1):rule.attemptsPerChunk();for(int i=0;i<count;i++){int x=chunk.getPos().getMinBlockX()+random.nextInt(16);int z=chunk.getPos().getMinBlockZ()+random.nextInt(16);int min=rule.settings().minY()==null?level.getMinY()+6:rule.settings().minY();int max=rule.settings().maxY()==null?(family.equals("amethyst_geodes")?Math.min(30,level.getMaxY()):level.getMaxY()):rule.settings().maxY();if(min>max)continue;int y=family.equals("desert_wells")?level.getHeight(Heightmap.Types.MOTION_BLOCKING,x,z)-1:min+random.nextInt(max-min+1);if(y<min||y>max)continue;BlockPos pos=new BlockPos(x,y,z);if(!allowedBiome(level,generator,pos,family,rule))continue;String featureId=switch(family){case "dungeons"->"minecraft:monster_room";case "desert_wells"->"minecraft:desert_well";case "amethyst_geodes"->"minecraft:amethyst_geode";case "fossils"->y<0?"minecraft:fossil_diamonds":"minecraft:fossil_coal";default->throw new IllegalStateException(Messages.english("messages.runtime_feature_rules.bd99868c7f",family));};var feature=level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE).getOrThrow(ResourceKey.create(Registries.CONFIGURED_FEATURE,Identifier.parse(featureId))).value();try(var scope=GenerationSpawnerContext.enter(level.getLevel().dimension(),rule.settings(),pos,random)){feature.place(level,generator,random,pos);}}}}
    /**
     * Biome eligibility is decided in three tiers. allBiomes accepts any position. A non-empty
     * biome list accepts only the listed ids, and an unkeyed biome is rejected. Otherwise the
     * biome's generation settings must already contain one of the family's vanilla placed
     * features.
     */
    private static boolean allowedBiome(WorldGenLevel level,ChunkGenerator generator,BlockPos pos,String family,FeatureGenerationRule rule){if(rule.settings().allBiomes())return true;var biome=level.getBiome(pos);if(!rule.settings().biomes().isEmpty())return biome.unwrapKey().map(key->rule.settings().biomes().contains(key.identifier().toString())).orElse(false);var features=generator.getBiomeGenerationSettings(biome).features();return features.stream().flatMap(HolderSet::stream).anyMatch(holder->holder.unwrapKey().map(key->VanillaFeatureRules.PLACED_IDS.get(family).contains(key.identifier().toString())).orElse(false));}
}
