// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (a player); not the game's code.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.Difficulty;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A player entity that keeps inventory, ender chest, food, experience and score, routes the main
 * hand to the selected hotbar slot, and writes all of these to save data and reads them back.
 */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this, equipment);
    protected SimpleContainer enderChestInventory = new SimpleContainer(27);
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    protected FoodData foodData = new FoodData();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int enchantmentSeed = ThreadLocalRandom.current().nextInt();
    private int score;
    private final GameProfile gameProfile;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    /** Player attributes: the living ones plus attack damage, with the player's walking speed. */
    public static AttributeSupplier.Builder createAttributes() {
        // The game also gives players attack speed, luck and block and entity interaction ranges;
        // this stub adds only speed and damage.
        return createLivingAttributes().add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public NameAndId nameAndId() {
        return new NameAndId(gameProfile);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public SimpleContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /** Of the player's living step the stand-in has peaceful regeneration: a hurt player heals 1 every 20 ticks. */
    public void aiStep() {
        // Unlike the game, super.aiStep is never called, and peaceful mode refills no food or
        // saturation here; only health regenerates.
        if (level().getDifficulty() == Difficulty.PEACEFUL && level() instanceof ServerLevel serverLevel
                && serverLevel.getGameRules().get(GameRules.NATURAL_HEALTH_REGENERATION)) {
            if (getHealth() < getMaxHealth() && tickCount % 20 == 0) heal(1.0F);
        }
    }

    public void causeFoodExhaustion(float amount) {
        // Exhaustion is added even for an invulnerable player, while the game skips it then.
        foodData.addExhaustion(amount);
    }

    /** The main hand is the selected hotbar slot; other slots are the equipment. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    /** Adds points to score and progress, turning full progress into levels. */
    public void giveExperiencePoints(int points) {
        score += points;
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.clamp((long) totalExperience + points, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + lost / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /** Adds levels; going below level 0 clears all experience. */
    public void giveExperienceLevels(int levels) {
        experienceLevel = (int) Math.clamp((long) experienceLevel + levels, Integer.MIN_VALUE, Integer.MAX_VALUE);
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9
                : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Player abilities are neither saved nor read here, unlike the game.
        super.addAdditionalSaveData(output);
        output.store("Inventory", ItemStackWithSlot.CODEC.listOf(), inventory.save());
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putFloat("XpP", experienceProgress);
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
        output.putInt("XpSeed", enchantmentSeed);
        output.putInt("Score", score);
        foodData.addAdditionalSaveData(output);
        output.store("EnderItems", ItemStackWithSlot.CODEC.listOf(), enderChestInventory.storeAsSlots());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.load(input.read("Inventory", ItemStackWithSlot.CODEC.listOf()).orElse(List.of()));
        int selected = input.getIntOr("SelectedItemSlot", 0);
        inventory.setSelectedSlot(selected >= 0 && selected < 9 ? selected : 0);
        experienceProgress = input.getFloatOr("XpP", 0.0F);
        experienceLevel = input.getIntOr("XpLevel", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
        enchantmentSeed = input.getIntOr("XpSeed", enchantmentSeed);
        score = input.getIntOr("Score", 0);
        foodData.readAdditionalSaveData(input);
        enderChestInventory.fromSlots(input.read("EnderItems", ItemStackWithSlot.CODEC.listOf()).orElse(List.of()));
    }
}
