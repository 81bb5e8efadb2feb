// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (the vanilla blocks, a working subset); not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Every block here is a plain Block or a thin subclass with one fixed light level and collision
 * box; in Minecraft liquids, fire, torches, lanterns, cactus and campfires have their own classes.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().noCollision()));
    public static final Block STONE = register("stone", solid());
    public static final Block DEEPSLATE = register("deepslate", solid());
    public static final Block GRASS_BLOCK = register("grass_block", solid());
    public static final Block DIRT = register("dirt", solid());
    public static final Block COBBLESTONE = register("cobblestone", solid());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", solid());
    public static final Block OAK_PLANKS = register("oak_planks", solid());
    public static final Block OAK_LOG = register("oak_log", solid());
    public static final Block BEDROCK = register("bedrock", solid());
    public static final Block WATER = register("water", new Block(Block.Properties.of().liquid(Fluids.WATER)));
    public static final Block LAVA = register("lava", new Block(Block.Properties.of().liquid(Fluids.LAVA).lightLevel(15)));
    public static final Block SAND = register("sand", solid());
    public static final Block RED_SAND = register("red_sand", solid());
    public static final Block GRAVEL = register("gravel", solid());
    public static final Block SANDSTONE = register("sandstone", solid());
    public static final Block COAL_ORE = register("coal_ore", solid());
    public static final Block DIAMOND_ORE = register("diamond_ore", solid());
    public static final Block BONE_BLOCK = register("bone_block", solid());
    public static final Block GLASS = register("glass", solid());
    public static final Block STONE_BRICKS = register("stone_bricks", solid());
    public static final Block SMOOTH_STONE = register("smooth_stone", solid());
    public static final Block SNOW_BLOCK = register("snow_block", solid());
    public static final Block ICE = register("ice", solid());
    public static final Block PACKED_ICE = register("packed_ice", solid());
    public static final Block CLAY = register("clay", solid());
    public static final Block TERRACOTTA = register("terracotta", solid());
    public static final Block AMETHYST_BLOCK = register("amethyst_block", solid());
    public static final Block CALCITE = register("calcite", solid());
    public static final Block SMOOTH_BASALT = register("smooth_basalt", solid());
    public static final Block TUFF_BRICKS = register("tuff_bricks", solid());
    public static final Block OBSIDIAN = register("obsidian", solid());
    public static final Block NETHERRACK = register("netherrack", solid());
    public static final Block NETHER_BRICKS = register("nether_bricks", solid());
    /**
     * Soul sand is a full cube here; Minecraft's collision box is 14/16 of a block high.
     */
    public static final Block SOUL_SAND = register("soul_sand", solid());
    public static final Block BLACKSTONE = register("blackstone", solid());
    public static final Block END_STONE = register("end_stone", solid());
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", solid());
    public static final Block PURPUR_BLOCK = register("purpur_block", solid());
    public static final Block PRISMARINE = register("prismarine", solid());
    public static final Block GLOWSTONE = register("glowstone", lit(15));
    public static final Block SEA_LANTERN = register("sea_lantern", lit(15));
    public static final Block SHROOMLIGHT = register("shroomlight", lit(15));
    public static final Block JACK_O_LANTERN = register("jack_o_lantern", lit(15));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", lit(15));
    public static final Block MAGMA_BLOCK = register("magma_block", lit(3));
    public static final Block TORCH = register("torch", new Block(Block.Properties.of().noCollision().lightLevel(14)));
    public static final Block LANTERN = register("lantern",
            new Block(Block.Properties.of().lightLevel(15).collision(Shapes.box(0.3125, 0, 0.3125, 0.6875, 0.5625, 0.6875))));
    public static final Block FIRE = register("fire", new Block(Block.Properties.of().noCollision().lightLevel(15)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Block.Properties.of().noCollision().lightLevel(10)));
    public static final Block CACTUS = register("cactus",
            new Block(Block.Properties.of().collision(Shapes.box(0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375))));
    /**
     * Both campfires here shine even when unlit; in Minecraft they give light only while lit.
     */
    public static final Block CAMPFIRE = register("campfire",
            new Block(Block.Properties.of().lightLevel(15).collision(Shapes.box(0, 0, 0, 1, 0.4375, 1))));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire",
            new Block(Block.Properties.of().lightLevel(10).collision(Shapes.box(0, 0, 0, 1, 0.4375, 1))));
    /**
     * Powder snow never collides here; in Minecraft an entity wearing leather boots can stand on
     * it.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Block.Properties.of().noCollision()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Block.Properties.of().noCollision()));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(Block.Properties.of().noCollision()));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone",
            new Block(Block.Properties.of().collision(Shapes.box(0.3125, 0, 0.3125, 0.6875, 1, 0.6875))));
    public static final Block STONE_SLAB = register("stone_slab", slab());
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", slab());
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", slab());
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", slab());
    public static final Block SANDSTONE_SLAB = register("sandstone_slab", slab());
    public static final Block OAK_SLAB = register("oak_slab", slab());
    public static final Block SPAWNER = register("spawner", new SpawnerBlock(Block.Properties.of()));
    public static final Block TRIAL_SPAWNER = register("trial_spawner", new TrialSpawnerBlock(Block.Properties.of()));
    public static final Block WHITE_BED = register("white_bed",
            new BedBlock(Block.Properties.of().collision(Shapes.box(0, 0, 0, 1, 0.5625, 1))));
    public static final Block RED_BED = register("red_bed",
            new BedBlock(Block.Properties.of().collision(Shapes.box(0, 0, 0, 1, 0.5625, 1))));
    /**
     * No light here; Minecraft's anchor gives light that rises with its charges.
     */
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", new RespawnAnchorBlock(Block.Properties.of()));
    public static final Block NETHER_PORTAL = register("nether_portal",
            new NetherPortalBlock(Block.Properties.of().noCollision().lightLevel(11)));
    public static final Block END_PORTAL = register("end_portal",
            new EndPortalBlock(Block.Properties.of().noCollision().lightLevel(15)));

    private Blocks() {
    }

    /** Loads this class, so every block above is in the block registry. */
    public static void bootstrap() {
    }

    private static Block solid() {
        return new Block(Block.Properties.of());
    }

    private static Block lit(int light) {
        return new Block(Block.Properties.of().lightLevel(light));
    }

    private static Block slab() {
        return new SlabBlock(Block.Properties.of());
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
