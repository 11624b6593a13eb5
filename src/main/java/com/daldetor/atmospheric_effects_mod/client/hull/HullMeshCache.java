/*
 * Keeps one hull mesh per sub-level id and rebuilds it in the background. getOrRequest returns the
 * last finished mesh and, when a rebuild is due, captures a snapshot on the calling thread and
 * submits the distance field and mesh build to one low-priority daemon thread. complete stores a
 * result only if its future is still the entry's pending one. Generation counters let invalidate
 * and setVertexBudget mark running builds as outdated, and failures back off exponentially. Entry
 * fields change only under the cache's monitor.
 */
package com.daldetor.atmospheric_effects_mod.client.hull;

import com.daldetor.atmospheric_effects_mod.SableAtmosphericEffects;
import com.daldetor.atmospheric_effects_mod.hull.HullSnapshot;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.Nullable;

public final class HullMeshCache {
	private static final long RETRY_BASE_NANOS = 250_000_000L;
	private static final long RETRY_MAX_NANOS = 8_000_000_000L;
	private static final long REBUILD_COOLDOWN_NANOS = 300_000_000L;

	private static final HullMeshCache INSTANCE = new HullMeshCache();

	private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "Sable atmospheric hull mesher");
		thread.setDaemon(true);
		thread.setPriority(Thread.NORM_PRIORITY - 2);
		return thread;
	});

	private final Map<UUID, Entry> entries = new HashMap<>();
	/**
	 * Volatile so requests on any thread read the latest budget.
	 */
	private volatile int vertexBudget = HullMeshBuilder.DEFAULT_VERTEX_BUDGET;

	private HullMeshCache() {
	}

	public static HullMeshCache getInstance() {
		return INSTANCE;
	}

	/**
	 * A changed budget bumps every generation and clears retry delays, so each entry rebuilds on
	 * its next request and a build already running is stored but stays stale.
	 */
	public void setVertexBudget(int budget) {
		int clamped = Math.max(256, Math.min(40_000, budget));
		if (clamped == this.vertexBudget) {
			return;
		}
		this.vertexBudget = clamped;
		synchronized (this) {
			for (Entry entry : this.entries.values()) {
				entry.generation++;
				entry.stale = true;
				entry.retryAfterNanos = 0L;
			}
		}
	}

	@Nullable
	public HullMesh getOrRequest(ClientSubLevel subLevel) {
		Objects.requireNonNull(subLevel, "subLevel");

		UUID id = subLevel.getUniqueId();
		if (id == null) {
			return null;
		}

		Entry entry;
		long generation;
		synchronized (this) {
			entry = this.entries.computeIfAbsent(id, ignored -> new Entry());
			// Returns the current mesh, possibly null or outdated, unless the entry is stale,
			// nothing is pending and the retry time has passed.
			if (!entry.stale || entry.pending != null || System.nanoTime() < entry.retryAfterNanos) {
				return entry.mesh;
			}

			// The generation taken here identifies this request; a later invalidation raises it,
			// and complete then marks the result stale.
			entry.generation++;
			generation = entry.generation;
			entry.stale = false;
		}

		HullSnapshot snapshot;
		try {
			snapshot = HullSnapshot.capture(subLevel.getPlot());
		} catch (RuntimeException exception) {
			fail(id, entry, exception);
			return entry.mesh;
		}

		if (snapshot == null) {
			synchronized (this) {
				// An empty capture clears the mesh and retries after the base delay without
				// counting a failure, unless the entry was invalidated meanwhile.
				if (entry.generation == generation) {
					entry.mesh = null;
					entry.stale = true;
					entry.retryAfterNanos = System.nanoTime() + RETRY_BASE_NANOS;
				}
			}
			return null;
		}

		// Copied so the build uses the budget in force at submission.
		int vertexBudget = this.vertexBudget;
		CompletableFuture<HullMesh> future;
		try {
			future = CompletableFuture.supplyAsync(
				() -> HullMeshBuilder.build(snapshot, DistanceField.build(snapshot), vertexBudget),
				this.executor
			);
		} catch (RuntimeException exception) {
			fail(id, entry, exception);
			return entry.mesh;
		}

		synchronized (this) {
			entry.pending = future;
		}

		// Registered after pending is set: on an already finished future complete runs at once and
		// must find pending equal to this future.
		future.whenComplete((mesh, failure) -> complete(id, generation, future, mesh, failure));
		return entry.mesh;
	}

	private void fail(UUID id, Entry entry, RuntimeException exception) {
		synchronized (this) {
			entry.stale = true;
			scheduleRetry(entry);
		}
		SableAtmosphericEffects.LOGGER.error(
			"Could not capture hull geometry for Sable construction {}", id, exception
		);
	}

	private void complete(
		UUID id, long generation, CompletableFuture<HullMesh> future,
		@Nullable HullMesh mesh, @Nullable Throwable failure
	) {
		Throwable cause = unwrap(failure);
		synchronized (this) {
			Entry entry = this.entries.get(id);
			if (entry == null || entry.pending != future) {
				return;
			}

			entry.pending = null;
			if (cause != null) {
				entry.stale = true;
				scheduleRetry(entry);
			} else {
				entry.mesh = mesh;
				// A result whose generation was overtaken is kept but stays stale, with a cooldown
				// before the next rebuild.
				entry.stale = entry.generation != generation;
				entry.failures = 0;
				entry.retryAfterNanos = entry.stale ? System.nanoTime() + REBUILD_COOLDOWN_NANOS : 0L;
			}
		}

		if (cause != null && !(cause instanceof CancellationException)) {
			SableAtmosphericEffects.LOGGER.error(
				"Could not build hull envelope for Sable construction {}", id, cause
			);
		}
	}

	public void invalidate(@Nullable UUID id) {
		if (id == null) {
			return;
		}
		synchronized (this) {
			Entry entry = this.entries.get(id);
			if (entry != null) {
				entry.generation++;
				entry.stale = true;
				entry.retryAfterNanos = 0L;
			}
		}
	}

	public void invalidate(@Nullable ClientSubLevel subLevel) {
		invalidate(subLevel == null ? null : subLevel.getUniqueId());
	}

	public void remove(@Nullable UUID id) {
		if (id == null) {
			return;
		}

		Entry removed;
		synchronized (this) {
			removed = this.entries.remove(id);
		}
		if (removed != null) {
			cancel(removed.pending);
		}
	}

	public void remove(@Nullable ClientSubLevel subLevel) {
		remove(subLevel == null ? null : subLevel.getUniqueId());
	}

	/**
	 * Pending builds are cancelled after the lock is released; cancel(false) does not interrupt a
	 * running build, and complete then finds no entry and returns.
	 */
	public void retainOnly(Set<UUID> live) {
		List<CompletableFuture<HullMesh>> cancelled = new ArrayList<>();
		synchronized (this) {
			this.entries.entrySet().removeIf(entry -> {
				if (live.contains(entry.getKey())) {
					return false;
				}
				if (entry.getValue().pending != null) {
					cancelled.add(entry.getValue().pending);
				}
				return true;
			});
		}
		cancelled.forEach(HullMeshCache::cancel);
	}

	public void clear() {
		retainOnly(Set.of());
	}

	public synchronized int size() {
		return this.entries.size();
	}

	private static void scheduleRetry(Entry entry) {
		// Delay is 250 ms shifted by the prior failure count, at most five shifts: 250, 500, 1000,
		// 2000, 4000, then 8000 ms.
		int exponent = Math.min(entry.failures++, 5);
		entry.retryAfterNanos = System.nanoTime() + Math.min(RETRY_MAX_NANOS, RETRY_BASE_NANOS << exponent);
	}

	private static void cancel(@Nullable CompletableFuture<HullMesh> future) {
		if (future != null) {
			future.cancel(false);
		}
	}

	@Nullable
	private static Throwable unwrap(@Nullable Throwable failure) {
		Throwable result = failure;
		// Strips CompletionException wrappers so the builder's own exception is logged.
		while (result instanceof CompletionException && result.getCause() != null) {
			result = result.getCause();
		}
		return result;
	}

	/**
	 * stale starts true so the first request builds; mesh keeps the last successful result while a
	 * rebuild runs.
	 */
	private static final class Entry {
		private long generation;
		private boolean stale = true;
		private int failures;
		private long retryAfterNanos;

		@Nullable
		private HullMesh mesh;
		@Nullable
		private CompletableFuture<HullMesh> pending;
	}
}
