/*
 * Keeps one atmospheric multiplier in world saved data attached to the overworld, so lookups from
 * any dimension resolve to the same instance. Both get overloads go through the overworld's data
 * storage, which builds the object either with the default multiplier or by loading it from a
 * stored tag. Every stored value passes through AtmosphericSettings.clampMultiplier, both when the
 * object is built and when setMultiplier is called. setMultiplier marks the data dirty only when
 * the value actually changes, and save writes it back under a single numeric key.
 */
package com.daldetor.atmospheric_effects_mod;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Overworld-backed storage for the atmospheric multiplier. */
public final class AtmosphericSettingsSavedData extends SavedData {
    /**
     * Name given to the data storage for this entry; changing it means earlier saved values are no
     * longer found.
     */
    private static final String DATA_FILE_ID = "sableatmosphericeffects_settings";
    private static final String MULTIPLIER_TAG = "Multiplier";

    private static final SavedData.Factory<AtmosphericSettingsSavedData> FACTORY = new SavedData.Factory<>(
            AtmosphericSettingsSavedData::new,
            AtmosphericSettingsSavedData::load
    );

    private double multiplier;

    private AtmosphericSettingsSavedData() {
        this(AtmosphericSettings.DEFAULT_MULTIPLIER);
    }

    private AtmosphericSettingsSavedData(final double multiplier) {
        this.multiplier = AtmosphericSettings.clampMultiplier(multiplier);
    }

    public static AtmosphericSettingsSavedData get(final MinecraftServer server) {
        return get(server.overworld());
    }

    public static AtmosphericSettingsSavedData get(final ServerLevel level) {
        // Any level is redirected to the overworld, so every dimension shares one stored
        // multiplier.
        final ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_FILE_ID);
    }

    private static AtmosphericSettingsSavedData load(final CompoundTag tag, final HolderLookup.Provider registries) {
        // A missing or non-numeric entry falls back to the default, and the constructor then
        // clamps whichever value was chosen.
        final double multiplier = tag.contains(MULTIPLIER_TAG, Tag.TAG_ANY_NUMERIC)
                ? tag.getDouble(MULTIPLIER_TAG)
                : AtmosphericSettings.DEFAULT_MULTIPLIER;
        return new AtmosphericSettingsSavedData(multiplier);
    }

    public double multiplier() {
        return this.multiplier;
    }

    public double getMultiplier() {
        return this.multiplier();
    }

    public boolean setMultiplier(final double multiplier) {
        final double normalized = AtmosphericSettings.clampMultiplier(multiplier);
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0; an equal value
        // returns false without marking the data dirty.
        if (Double.compare(this.multiplier, normalized) == 0) {
            return false;
        }
        this.multiplier = normalized;
        // Marking dirty is what makes the storage call save and write the new value.
        this.setDirty();
        return true;
    }

    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        tag.putDouble(MULTIPLIER_TAG, this.multiplier);
        return tag;
    }
}
