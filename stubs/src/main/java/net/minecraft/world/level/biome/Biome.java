/* Stand-in for Minecraft 1.21.1's Biome: its base temperature. */
package net.minecraft.world.level.biome;

public final class Biome {
    private final float baseTemperature;

    public Biome(final float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() {
        return this.baseTemperature;
    }
}
