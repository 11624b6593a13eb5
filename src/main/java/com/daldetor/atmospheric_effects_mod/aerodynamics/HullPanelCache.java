/*
 * Keeps one cache entry per sub-level UUID holding the last built panel set, captures a hull
 * snapshot on the requesting thread, and hands simplification to one background worker.
 * Invalidations and new builds both bump a per-entry generation counter, and a finished build
 * whose generation has since moved on is installed but marked stale again. Failed captures and
 * builds back off exponentially, while sweep, remove and clear drop entries and cancel their
 * pending builds. Entry state and the pending snapshot map are read and written only under the
 * instance monitor.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

import com.daldetor.atmospheric_effects_mod.SableAtmosphericEffects;
import com.daldetor.atmospheric_effects_mod.diagnostics.FlightLog;
import com.daldetor.atmospheric_effects_mod.diagnostics.FlightRecorder;
import com.daldetor.atmospheric_effects_mod.hull.BlockAerodynamicShape;
import com.daldetor.atmospheric_effects_mod.hull.HullSnapshot;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Stores aerodynamic panels per sub-level and builds updated hulls off the
 * server thread. Physics only receives immutable {@link HullPanels} objects.
 */
public final class HullPanelCache {
    /**
     * Delay after the first consecutive failure (0.5 s); each further failure doubles it.
     */
    private static final long RETRY_BASE_NANOS = 500_000_000L;
    /**
     * Caps the doubled delay: failures 0 to 4 give 0.5, 1, 2, 4 and 8 s, and the exponent limit of
     * 5 would give 16 s, which this clips to 10 s.
     */
    private static final long RETRY_MAX_NANOS = 10_000_000_000L;
    /**
     * Short wait before rebuilding when a finished result was already superseded by an edit, so a
     * stream of edits does not restart builds back to back.
     */
    private static final long REBUILD_COOLDOWN_NANOS = 250_000_000L;
    private static final HullPanelCache INSTANCE = new HullPanelCache();

    /**
     * A single worker runs builds one at a time in submission order; as a daemon thread it does
     * not keep the JVM alive, and it runs one step below normal priority.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Sable aerodynamic panel builder");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * Keyed by sub-level UUID; entries appear on the first getOrRequest and are never created by
     * invalidation.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();
    /**
     * Links each in-flight build to the snapshot it was built from, so edit filtering can compare
     * against the newest capture and completion can store it as entry.snapshot.
     */
    private final Map<CompletableFuture<HullPanels>, HullSnapshot> pendingSnapshots = new HashMap<>();

    private HullPanelCache() {
    }

    public static HullPanelCache getInstance() {
        return INSTANCE;
    }

    /** Returns the last completed hull while scheduling replacements when stale. */
    @Nullable
    public HullPanels getOrRequest(final ServerSubLevel subLevel, final int panelBudget) {
        final UUID id = subLevel.getUniqueId();
        if (id == null) {
            return null;
        }
        final long now = System.nanoTime();
        final Entry entry;
        final long generation;
        synchronized (this) {
            // A fresh Entry starts stale with no retry delay, so the first request for a sub-level
            // starts a build at once and returns null.
            entry = this.entries.computeIfAbsent(id, ignored -> new Entry());
            entry.lastUsedNanos = now;
            // A stale hull remains visible while its replacement is being
            // captured and simplified; physics never waits for either step.
            if (!entry.stale || entry.pending != null || now < entry.retryAfterNanos) {
                return entry.panels;
            }
            // Invalidations arriving after this point increment the generation
            // again and prevent this older result from replacing newer terrain.
            entry.generation++;
            generation = entry.generation;
            // Clearing stale inside the lock keeps a concurrent caller from starting a second
            // capture before pending is set below.
            entry.stale = false;
        }

        final FlightRecorder recorder = FlightLog.of(id);
        final HullSnapshot snapshot;
        final LongSet excluded;
        try {
            // Capture runs on the calling thread; the flag passed says whether a flight recorder
            // is active for this sub-level.
            snapshot = HullSnapshot.capture(subLevel.getPlot(), recorder != null);
            excluded = collectLiftProviders(subLevel);
        } catch (final RuntimeException exception) {
            // An exception during capture counts as a failure and lengthens the backoff; the
            // previous panels stay in use.
            fail(id, entry, exception);
            return entry.panels;
        }
        // A null snapshot clears the shown hull and waits the base delay before trying again,
        // without counting as a failure.
        if (snapshot == null) {
            synchronized (this) {
                // A geometry edit during capture supersedes the temporary
                // result; the new generation will be examined on a later tick.
                if (entry.generation == generation) {
                    entry.panels = null;
                    entry.stale = true;
                    entry.retryAfterNanos = System.nanoTime() + RETRY_BASE_NANOS;
                }
            }
            return null;
        }

        final CompletableFuture<HullPanels> future;
        try {
            // Submitting to the executor can itself throw, which is handled like a capture
            // failure.
            future = CompletableFuture.supplyAsync(
                    () -> HullPanelBuilder.build(snapshot, excluded, panelBudget), this.executor);
        } catch (final RuntimeException exception) {
            fail(id, entry, exception);
            return entry.panels;
        }
        // Mass and game time are read now, on the requesting thread, rather than in the completion
        // callback.
        final Description description = recorder == null ? null : describe(subLevel, snapshot);
        synchronized (this) {
            entry.pending = future;
            this.pendingSnapshots.put(future, snapshot);
        }
        // The callback runs on the worker thread, or here if the build has already finished.
        future.whenComplete((panels, failure) -> {
            complete(id, generation, future, panels, failure);
            // The flight recorder only receives successful builds.
            if (recorder != null && panels != null && failure == null && description != null) {
                recorder.construction(description.tick(), description.name(), snapshot, panels,
                        description.mass(), description.centreOfMass());
            }
        });
        // Still the previous hull; the new result becomes visible to a later call once complete
        // installs it.
        return entry.panels;
    }

    private record Description(long tick, String name, double mass, Vector3dc centreOfMass) {
    }

    /**
     * Uses game time 0 with no level, and when mass data is missing or invalid uses NaN mass and
     * the snapshot's material centre.
     */
    private static Description describe(final ServerSubLevel subLevel, final HullSnapshot snapshot) {
        final MassData mass = subLevel.getMassTracker();
        final boolean usable = mass != null && !mass.isInvalid()
                && mass.getCenterOfMass() != null;
        return new Description(subLevel.getLevel() == null ? 0L : subLevel.getLevel().getGameTime(),
                String.valueOf(subLevel.getUniqueId()),
                usable ? mass.getMass() : Double.NaN,
                usable ? new Vector3d(mass.getCenterOfMass()) : new Vector3d(snapshot.materialCentre()));
    }

    /**
     * Collects the positions of Sable lift providers so that the panel builder
     * can exclude them.
     */
    private static LongSet collectLiftProviders(final ServerSubLevel subLevel) {
        // Positions are packed with BlockPos.asLong so the builder can test membership without
        // allocating.
        final LongOpenHashSet excluded = new LongOpenHashSet();
        for (final BlockSubLevelLiftProvider.LiftProviderContext provider : subLevel.getPlot().getLiftProviders()) {
            excluded.add(provider.pos().asLong());
        }
        return excluded;
    }

    private void fail(final UUID id, final Entry entry, final RuntimeException exception) {
        synchronized (this) {
            entry.stale = true;
            scheduleRetry(entry);
        }
        SableAtmosphericEffects.LOGGER.error("Could not capture aerodynamic geometry for Sable construction {}", id, exception);
    }

    private void complete(final UUID id, final long generation, final CompletableFuture<HullPanels> future,
                          @Nullable final HullPanels panels, @Nullable final Throwable failure) {
        final Throwable cause = unwrap(failure);
        synchronized (this) {
            // The snapshot mapping is removed whether or not the result is still wanted, so the
            // map does not keep it.
            final HullSnapshot built = this.pendingSnapshots.remove(future);
            final Entry entry = this.entries.get(id);
            // A mismatch means the entry was removed (remove, sweep, clear) or now tracks another
            // future; the result is dropped.
            if (entry == null || entry.pending != future) {
                return;
            }
            entry.pending = null;
            if (cause != null) {
                entry.stale = true;
                scheduleRetry(entry);
            } else {
                entry.panels = panels;
                entry.snapshot = built;
                // If an edit arrived while this result was being built, the
                // old hull is installed but immediately refreshed.
                entry.stale = entry.generation != generation;
                // Success resets the backoff, so the next failure waits only 0.5 s.
                entry.failures = 0;
                entry.retryAfterNanos = entry.stale ? System.nanoTime() + REBUILD_COOLDOWN_NANOS : 0L;
            }
        }
        // Cancellation comes from remove, sweep or clear and is expected, so it is not logged.
        if (cause != null && !(cause instanceof CancellationException)) {
            SableAtmosphericEffects.LOGGER.error("Could not build aerodynamic panels for Sable construction {}", id, cause);
        }
    }

    public void invalidate(@Nullable final UUID id) {
        if (id == null) {
            return;
        }
        synchronized (this) {
            final Entry entry = this.entries.get(id);
            if (entry != null) {
                // Setting the retry time to 0 lets the next request rebuild at once, unless a
                // build is still in flight; that build's result will then come back stale.
                entry.generation++;
                entry.stale = true;
                entry.retryAfterNanos = 0L;
            }
        }
    }

    /**
     * Ignores edits that the newest captured hull classifies identically.
     */
    public void invalidate(@Nullable final UUID id, final BlockPos position, final BlockState state) {
        if (id == null) {
            return;
        }
        final HullSnapshot snapshot;
        synchronized (this) {
            final Entry entry = this.entries.get(id);
            if (entry == null) {
                return;
            }
            // Compares against the newest capture: the one being built if any, otherwise the
            // installed one.
            snapshot = entry.pending != null ? this.pendingSnapshots.get(entry.pending) : entry.snapshot;
        }
        // With no known snapshot every edit invalidates; otherwise only edits that change the
        // shape classification at that cell do.
        if (snapshot != null && snapshot.shapeAt(position.getX(), position.getY(), position.getZ())
                == BlockAerodynamicShape.of(state)) {
            return;
        }
        invalidate(id);
    }

    public synchronized void invalidateAll() {
        // Same effect as invalidate(id) on every entry in the cache.
        for (final Entry entry : this.entries.values()) {
            entry.generation++;
            entry.stale = true;
            entry.retryAfterNanos = 0L;
        }
    }

    public void remove(@Nullable final UUID id) {
        if (id == null) {
            return;
        }
        final Entry removed;
        synchronized (this) {
            removed = this.entries.remove(id);
        }
        if (removed != null) {
            // Cancels outside the lock so cancellation callbacks, which call complete and take the
            // lock, run without holding it.
            cancel(removed.pending);
        }
    }

    /** Removes cache data for unloaded constructs without waiting for their builders. */
    public void sweep(final long maxIdleNanos) {
        // Entries whose last request is older than this nanoTime cutoff are dropped.
        final long cutoff = System.nanoTime() - maxIdleNanos;
        final List<CompletableFuture<HullPanels>> cancelled = new ArrayList<>();
        synchronized (this) {
            this.entries.entrySet().removeIf(entry -> {
                if (entry.getValue().lastUsedNanos >= cutoff) {
                    return false;
                }
                final CompletableFuture<HullPanels> pending = entry.getValue().pending;
                if (pending != null) {
                    cancelled.add(pending);
                }
                return true;
            });
        }
        // Cancelled outside the lock for the same reason as in remove.
        cancelled.forEach(HullPanelCache::cancel);
    }

    public void clear() {
        final List<CompletableFuture<HullPanels>> cancelled = new ArrayList<>();
        synchronized (this) {
            for (final Entry entry : this.entries.values()) {
                if (entry.pending != null) {
                    cancelled.add(entry.pending);
                }
            }
            // Entries are dropped even with builds in flight; their completions find no entry and
            // are ignored.
            this.entries.clear();
        }
        cancelled.forEach(HullPanelCache::cancel);
    }

    private static void scheduleRetry(final Entry entry) {
        // Uses the failure count before the increment, so the first failure gets exponent 0 and
        // the base delay.
        final int exponent = Math.min(entry.failures++, 5);
        final long delay = Math.min(RETRY_MAX_NANOS, RETRY_BASE_NANOS << exponent);
        entry.retryAfterNanos = System.nanoTime() + delay;
    }

    private static void cancel(@Nullable final CompletableFuture<HullPanels> future) {
        if (future != null) {
            // Does not interrupt a build already running on the worker; the future is marked
            // cancelled and the build's eventual result is dropped.
            future.cancel(false);
        }
    }

    @Nullable
    private static Throwable unwrap(@Nullable final Throwable failure) {
        Throwable result = failure;
        // Strips CompletionException layers so the real cause is tested for CancellationException
        // and logged.
        while (result instanceof CompletionException && result.getCause() != null) {
            result = result.getCause();
        }
        return result;
    }

    /** Mutable lifecycle metadata for one platform. Access is always synchronized. */
    private static final class Entry {
        /**
         * Raised by every invalidation and every build start; a build's result is current only if
         * this still equals its start value.
         */
        private long generation;
        /**
         * Starts true so a new entry builds on first request.
         */
        private boolean stale = true;
        /**
         * Consecutive failures, used as the backoff exponent; reset on success.
         */
        private int failures;
        /**
         * nanoTime before which no new build starts; 0 means no wait.
         */
        private long retryAfterNanos;
        /**
         * Initialized to now so a new entry is not swept before its first use counts.
         */
        private long lastUsedNanos = System.nanoTime();
        @Nullable
        private HullPanels panels;
        /** Capture behind the installed hull; block edits are compared against it. */
        @Nullable
        private HullSnapshot snapshot;
        /**
         * Build in flight, or null; at most one exists per entry.
         */
        @Nullable
        private CompletableFuture<HullPanels> pending;
    }
}
