package com.daldetor.atmospheric_effects_mod;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Vector3d;

/** The host's part for the tests: the mod loaded as the client-side loader loads it, and a server with one operator. */
public final class TestHost {
    public final MinecraftServer server;
    public final ServerPlayer player;
    /**
     * One overworld client level per host; every client-side read in the tests goes through it.
     */
    public final ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
    public final List<String> output = new ArrayList<>();

    public TestHost(final Path dir) {
        // Paths are rooted in the test's directory, so logs and saved data stay there; the
        // recorder writes under logs/sableatmosphericeffects.
        FMLPaths.loadAbsolutePaths(dir);
        // Saved state lives in dir/world, so a second host on the same directory picks up what the
        // first one saved.
        this.server = new MinecraftServer(dir.resolve("world"));
        // The client level is set before the player is placed, so what the server sends on joining
        // lands on this level.
        Minecraft.getInstance().level = this.clientLevel;
        this.player = new ServerPlayer(this.server, this.server.overworld(), new GameProfile(UUID.randomUUID(), "Operator"));
        this.server.getPlayerList().placeNewPlayer(this.player);
    }

    public static ModContainer load(final Map<String, String> config) {
        // Loaded for the client side, so the renderer, shaders and client settings are registered
        // along with the server parts.
        return ModLoader.load(SableAtmosphericEffects.class, Dist.CLIENT, config);
    }

    /** Runs a command at a permission level; its answers go to {@link #output}. */
    public int command(final String command, final int permission) throws CommandSyntaxException {
        // Each message from the command is appended to output in the order it was sent.
        return this.server.getCommands().getDispatcher().execute(command, new CommandSourceStack(this.server, permission, this.output::add));
    }

    /** A box of stone blocks, its rotation point at its centre of mass, launched at the given velocity from y = 100. */
    public static ServerSubLevel craft(final ServerLevel level, final int sizeX, final int sizeY, final int sizeZ, final Vector3d velocity) {
        final ServerSubLevel craft = ServerSubLevelContainer.getContainer(level).allocateSubLevel();
        for (int x = 0; x < sizeX; x++)
            for (int y = 0; y < sizeY; y++)
                for (int z = 0; z < sizeZ; z++)
                    craft.getPlot().setBlock(new BlockPos(x, y, z), Blocks.STONE);
        // Set after the blocks are placed, so the centre of mass includes every block; an 8 × 1 ×
        // 12 box holds 96 stones.
        craft.logicalPose().rotationPoint().set(craft.getMassTracker().getCenterOfMass());
        craft.logicalPose().position().set(0.0, 100.0, 0.0);
        RigidBodyHandle.of(craft).setLinearVelocity(velocity);
        return craft;
    }

    /** One server tick, its constructions then mirrored to the client. */
    public void tick() {
        this.server.tick();
        // The client's game time mirrors the server's before the constructions are synced.
        this.clientLevel.setGameTime(this.server.overworld().getGameTime());
        ClientSubLevelContainer.getContainer(this.clientLevel)
                .sync(ServerSubLevelContainer.getContainer(this.server.overworld()).getAllSubLevels());
    }

    /** Ticks until the condition holds (at most 5 s). */
    public void tickUntil(final BooleanSupplier done) {
        // The condition is checked before each tick, so one that already holds costs no tick; 100
        // ticks at 20 per second is 5 s.
        for (int tick = 0; tick < 100 && !done.getAsBoolean(); tick++) {
            tick();
        }
        // Checked again after the loop, because the last tick may have been the one that met the
        // condition.
        if (!done.getAsBoolean()) throw new AssertionError("Condition not met within 100 ticks");
    }

    /** The world-frame impulse the construction got over the next server tick. */
    public Vector3d impulseOverTick(final ServerSubLevel craft) {
        // The first take drains whatever has built up, so the second returns only this tick's
        // impulse; the client isn't synced here.
        RigidBodyHandle.of(craft).takeImpulse(new Vector3d());
        this.server.tick();
        return RigidBodyHandle.of(craft).takeImpulse(new Vector3d());
    }
}
