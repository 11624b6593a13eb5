/* Stand-in for Minecraft 1.21.1's Level: a dimension with its clock and one biome everywhere. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceLocation.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(ResourceLocation.parse("the_nether"));

    private final ResourceKey<Level> dimension;
    private final Holder<Biome> biome = Holder.direct(new Biome(0.8F));
    protected long gameTime;

    protected Level(final ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    /**
     * The position is ignored: every block gets the same biome.
     */
    public Holder<Biome> getBiome(final BlockPos pos) {
        return this.biome;
    }
}
