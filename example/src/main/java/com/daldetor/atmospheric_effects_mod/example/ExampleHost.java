/*
 * Runs the mod in one process and prints what it does, without a game window. It first turns
 * option pairs into settings and falls back to default commands, crafts and flight figures. It
 * then loads the mod with the config overrides, starts a server with a client level and logs in an
 * operator. Next it runs the commands, launches each craft and ticks the server, syncing the
 * client and posting one render event per tick. Every few ticks it prints each craft's motion and
 * the shaders' draw counts and uniforms, then runs the after-flight commands and logs out.
 */
package com.daldetor.atmospheric_effects_mod.example;

import com.daldetor.atmospheric_effects_mod.AtmosphericSettings;
import com.daldetor.atmospheric_effects_mod.SableAtmosphericEffects;
import com.daldetor.atmospheric_effects_mod.client.render.AtmosphericShaders;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Does the host's part for the mod on the stand-ins, in one single-player process: loads the mod,
 * starts a server, logs an operator in, runs commands, flies constructions while rendering a frame
 * each tick, and logs out.
 *
 * <p>Options: {@code --command "..."} (repeatable; replaces the defaults), {@code --after "..."}
 * (commands run after the flight), {@code --craft wing|cube} (repeatable), {@code --speed m/s},
 * {@code --angle degrees}, {@code --ticks n}, {@code --every n},
 * {@code --set path=value} (config, repeatable), {@code --dir folder}.
 */
public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(final String[] args) throws Exception {
        final List<String> commands = new ArrayList<>();
        final List<String> after = new ArrayList<>();
        final List<String> crafts = new ArrayList<>();
        final Map<String, String> config = new LinkedHashMap<>();
        double speed = 400.0;
        double angle = 6.0;
        int ticks = 40;
        int every = 10;
        Path dir = Path.of("run");
        // Options are read in name/value pairs, so every option needs a value after it; an odd
        // argument count fails on args[i + 1] with an index exception.
        for (int i = 0; i < args.length; i += 2) {
            final String value = args[i + 1];
            switch (args[i]) {
                case "--command" -> commands.add(value);
                case "--after" -> after.add(value);
                case "--craft" -> crafts.add(value);
                case "--speed" -> speed = Double.parseDouble(value);
                case "--angle" -> angle = Double.parseDouble(value);
                case "--ticks" -> ticks = Integer.parseInt(value);
                case "--every" -> every = Integer.parseInt(value);
                // Splits at the first '=' only, so "a.b=1=2" sets key "a.b" to "1=2"; a value
                // without '=' makes indexOf return -1 and substring throws.
                case "--set" -> config.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
                case "--dir" -> dir = Path.of(value);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        // Any single --command replaces all three defaults; they are used only when none was
        // given.
        if (commands.isEmpty()) {
            commands.addAll(List.of("sable atmospheric_effects multiplier", "sable atmospheric_effects multiplier 2.5",
                    "sable atmospheric_effects diagnose"));
        }
        if (after.isEmpty()) after.add("sable atmospheric_effects diagnose");
        if (crafts.isEmpty()) crafts.addAll(List.of("wing", "cube"));

        // Paths are set before the mod loads, so code that resolves the game directory during or
        // after loading sees the chosen folder.
        FMLPaths.loadAbsolutePaths(dir);
        ModLoader.load(SableAtmosphericEffects.class, Dist.CLIENT, config);
        final MinecraftServer server = new MinecraftServer(dir.resolve("world"));
        final ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        // Client-side code that reads the level through Minecraft.getInstance() sees this level
        // from here on.
        Minecraft.getInstance().level = clientLevel;
        final ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Operator"));
        server.getPlayerList().placeNewPlayer(player);
        System.out.printf(Locale.ROOT, "Operator logged in; client multiplier %.4g%n", AtmosphericSettings.clientMultiplier());

        // Permission level 4 lets the operator run every command, and each reply line is printed
        // indented by two spaces.
        final CommandSourceStack operator = new CommandSourceStack(server, 4, line -> System.out.println("  " + line));
        run(server, operator, commands);

        final ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(server.overworld());
        // The launch vector points forward along x and down by the angle: with the defaults of 400
        // m/s and 6 degrees it is about (397.8, -41.8, 0).
        final Vector3d launch = new Vector3d(Math.cos(Math.toRadians(angle)), -Math.sin(Math.toRadians(angle)), 0.0).mul(speed);
        for (int i = 0; i < crafts.size(); i++) {
            final ServerSubLevel craft = container.allocateSubLevel();
            build(craft, crafts.get(i));
            // The rotation point is set after build() because the centre of mass exists only once
            // the blocks are placed.
            craft.logicalPose().rotationPoint().set(craft.getMassTracker().getCenterOfMass());
            // Crafts start 100 blocks up and 40 blocks apart along z, so the wing sits at z 0 and
            // the cube at z 40.
            craft.logicalPose().position().set(0.0, 100.0, 40.0 * i);
            RigidBodyHandle.of(craft).setLinearVelocity(launch);
            System.out.printf(Locale.ROOT, "Launched %s (mass %.1f) at %.1f m/s, %.1f degrees%n", crafts.get(i),
                    craft.getMassTracker().getMass(), speed, angle);
        }

        final ClientSubLevelContainer clientContainer = ClientSubLevelContainer.getContainer(clientLevel);
        final Vector3d velocity = new Vector3d();
        final Vector3d impulse = new Vector3d();
        // Running totals from the last report, so each report prints only the vertices drawn since
        // the one before.
        long sheathDrawn = 0;
        long wakeDrawn = 0;
        for (int tick = 1; tick <= ticks; tick++) {
            server.tick();
            // The client's game time follows the server's each tick, before the frame is drawn.
            clientLevel.setGameTime(server.overworld().getGameTime());
            clientContainer.sync(container.getAllSubLevels());
            // One client frame a tick, the camera a little behind and above the first construction.
            final Vector3d eye = new Vector3d(container.getAllSubLevels().get(0).logicalPose().position()).add(-6.0, 5.0, -18.0);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                    new Camera(new Vec3(eye.x, eye.y, eye.z)), new Frustum(), new Matrix4f()));
            // Reports come on ticks divisible by every: with 40 ticks and every 10 that is ticks
            // 10, 20, 30 and 40; every 0 throws a division by zero.
            if (tick % every != 0) continue;
            for (int i = 0; i < crafts.size(); i++) {
                // Sub-level i is paired with crafts.get(i) by its place in the container's list,
                // the order they were allocated in above.
                final RigidBodyHandle body = RigidBodyHandle.of(container.getAllSubLevels().get(i));
                body.getLinearVelocity(velocity);
                // The impulse is read into its own buffer, and the line below prints it next to
                // the velocity.
                body.takeImpulse(impulse);
                System.out.printf(Locale.ROOT, "tick %3d %-5s speed %7.2f velocity (%.2f, %.2f, %.2f) impulse (%.2f, %.2f, %.2f)%n",
                        tick, crafts.get(i), velocity.length(), velocity.x, velocity.y, velocity.z, impulse.x, impulse.y, impulse.z);
            }
            final ShaderInstance sheath = AtmosphericShaders.sheathShader();
            final ShaderInstance wake = AtmosphericShaders.wakeShader();
            System.out.printf(Locale.ROOT, "  frames: sheath vertices drawn %d, wake vertices drawn %d; sheath %s%n",
                    sheath.drawnVertices() - sheathDrawn, wake.drawnVertices() - wakeDrawn, uniforms(sheath));
            sheathDrawn = sheath.drawnVertices();
            wakeDrawn = wake.drawnVertices();
        }

        run(server, operator, after);
        // The logout event is posted before the player is removed, and the multiplier is printed
        // afterwards to show what logging out leaves it at.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.getPlayerList().remove(player);
        System.out.printf(Locale.ROOT, "Logged out; client multiplier %.4g%n", AtmosphericSettings.clientMultiplier());
        server.stop();
    }

    /**
     * Runs each command as the operator, echoing it first; a syntax error is printed and the next
     * command still runs, while other exceptions end the run.
     */
    private static void run(final MinecraftServer server, final CommandSourceStack source, final List<String> commands) {
        for (final String command : commands) {
            System.out.println("> /" + command);
            try {
                server.getCommands().getDispatcher().execute(command, source);
            } catch (final CommandSyntaxException exception) {
                System.out.println("  " + exception.getMessage());
            }
        }
    }

    /** A thin flat wing, 8 blocks of chord along x and 12 of span along z, or a 3-block cube. */
    private static void build(final ServerSubLevel craft, final String shape) {
        final boolean wing = shape.equals("wing");
        // An unknown shape throws before any block is placed.
        if (!wing && !shape.equals("cube")) throw new IllegalArgumentException("Unknown craft " + shape);
        // Fills stone from (0, 0, 0): a wing of 8 by 1 by 12 is 96 blocks and a cube of 3 by 3 by
        // 3 is 27.
        for (int x = 0; x < (wing ? 8 : 3); x++)
            for (int y = 0; y < (wing ? 1 : 3); y++)
                for (int z = 0; z < (wing ? 12 : 3); z++)
                    craft.getPlot().setBlock(new BlockPos(x, y, z), Blocks.STONE);
    }

    /**
     * Reads six uniforms off the shader into one line such as "uniforms FlowSpeed=1.000 ...
     * FlowLocal=(0.00, 0.00, 1.00)"; FlowLocal is read as three floats and the others as one.
     */
    private static String uniforms(final ShaderInstance shader) {
        final StringBuilder out = new StringBuilder("uniforms");
        for (final String name : List.of("FlowSpeed", "MachLevel", "BodyScale", "Unsteadiness", "EffectTime", "FlowLocal")) {
            final Uniform uniform = shader.getUniform(name);
            final float[] values = new float[name.equals("FlowLocal") ? 3 : 1];
            uniform.getFloatBuffer().get(values);
            out.append(' ').append(name).append('=').append(values.length == 1
                    ? String.format(Locale.ROOT, "%.3f", values[0])
                    : String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", values[0], values[1], values[2]));
        }
        return out.toString();
    }
}
