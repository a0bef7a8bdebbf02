/*
 * Collects harvest audit data in memory and hands it in batches to an AuditRepository. The record
 * methods append rare-drop rows and placed-block insert or delete mutations to capped queues, and
 * bump counters kept per time bucket, world and crop, and per player, day and crop. flush drains
 * up to one batch from each queue, snapshots and zeroes every counter, and writes all four lists
 * in one repository call. A failed write puts the rows and counts back, a successful non-empty
 * write runs the listener, and the flushing flag lets only one write run at a time. Each call
 * reads the config afresh from the supplier.
 */
package com.torreria.xzharvest.audit;

import com.torreria.xzharvest.config.CropDefinition;
import com.torreria.xzharvest.config.HarvestConfig;
import com.torreria.xzharvest.config.RarityDefinition;
import com.torreria.xzharvest.placed.BlockKey;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

public final class AuditService {
    private final Logger logger;
    private final AuditRepository repository;
    private final Supplier<HarvestConfig> configSupplier;
    private final String serverVersion;
    private final String pluginVersion;

    /**
     * Rare-drop rows and placed-block mutations wait here until flush drains them; each queue is
     * capped by maxQueueSize and paired with one of the counters below.
     */
    private final ConcurrentLinkedQueue<RareDropAuditRecord> rareDrops = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<PlacedBlockMutation> placedMutations = new ConcurrentLinkedQueue<>();
    private final Map<AggregateKey, AggregateCounter> aggregates = new ConcurrentHashMap<>();
    private final Map<PlayerDailyStatsKey, PlayerDailyStatsCounter> dailyStats = new ConcurrentHashMap<>();
    /**
     * Kept beside each queue so the cap check reads a number instead of
     * ConcurrentLinkedQueue.size(), which walks every node; drain and restore move it together
     * with the queue.
     */
    private final AtomicInteger queuedRareDrops = new AtomicInteger();
    private final AtomicInteger queuedPlacedMutations = new AtomicInteger();
    /**
     * True while a repository write is in flight; flush starts a write only when it flips this
     * from false to true.
     */
    private final AtomicBoolean flushing = new AtomicBoolean();
    private Runnable successfulFlushListener = () -> {
    };

    public AuditService(
            Logger logger,
            AuditRepository repository,
            Supplier<HarvestConfig> configSupplier,
            String serverVersion,
            String pluginVersion
    ) {
        this.logger = logger;
        this.repository = repository;
        this.configSupplier = configSupplier;
        this.serverVersion = serverVersion;
        this.pluginVersion = pluginVersion;
    }

    public void setSuccessfulFlushListener(Runnable successfulFlushListener) {
        // A null listener becomes a no-op so flush can call run() without a null check.
        this.successfulFlushListener = successfulFlushListener == null ? () -> {
        } : successfulFlushListener;
    }

    public void recordPlaced(BlockKey key, UUID placedBy, long placedAt) {
        HarvestConfig config = configSupplier.get();
        // Insert mutations are queued only while player-placed tracking is on, unlike the delete
        // mutations in recordPlacedBroken.
        if (!config.performance().trackPlayerPlacedPumpkins()) {
            return;
        }
        // Reserve a slot first, then give it back if that pushed the count past the cap; with a
        // cap of 1000 the 1001st pending mutation is dropped and the count returns to 1000.
        if (queuedPlacedMutations.incrementAndGet() > maxQueueSize(config)) {
            queuedPlacedMutations.decrementAndGet();
            logger.warning("XzHarvest placed-block audit queue is full; dropping placed block mutation.");
            return;
        }
        placedMutations.add(new PlacedBlockMutation(
                PlacedBlockMutation.Type.INSERT,
                key,
                placedBy.toString(),
                placedAt
        ));
    }

    public void recordPlacedBroken(Player player, BlockKey key, CropDefinition crop) {
        HarvestConfig config = configSupplier.get();
        if (config.audit().enabled()) {
            // Counts are kept only while auditing is on, but the delete mutation below is queued
            // either way.
            aggregate(key.world(), config, crop.id()).incrementIgnoredPlaced();
            daily(player, crop.id()).incrementIgnored(player.getName());
        }
        if (queuedPlacedMutations.incrementAndGet() > maxQueueSize(config)) {
            queuedPlacedMutations.decrementAndGet();
            logger.warning("XzHarvest placed-block audit queue is full; dropping placed "
                    + crop.id()
                    + " delete mutation.");
            return;
        }
        // A delete needs only the block key, so the placer is empty and the time is now.
        placedMutations.add(new PlacedBlockMutation(
                PlacedBlockMutation.Type.DELETE,
                key,
                "",
                System.currentTimeMillis()
        ));
    }

    public void recordEligible(Player player, BlockKey key, CropDefinition crop) {
        HarvestConfig config = configSupplier.get();
        if (!config.audit().enabled()) {
            return;
        }
        aggregate(key.world(), config, crop.id()).incrementEligible();
        // Each eligible harvest adds the configured eligible-harvest points to the player's
        // leaderboard total for today.
        daily(player, crop.id()).incrementEligible(
                player.getName(),
                config.leaderboard().points().eligibleHarvest()
        );
    }

    public void recordRareDrop(Player player, BlockKey key, RarityDefinition rarity, String dropId) {
        HarvestConfig config = configSupplier.get();
        if (!config.audit().enabled()) {
            return;
        }
        aggregate(key.world(), config, rarity.cropId()).incrementDrop(rarity.rarity());
        daily(player, rarity.cropId()).incrementDrop(
                rarity.rarity(),
                config.leaderboard().points().dropPoints(rarity.rarity())
        );
        // Counters and points are updated even when rare-drop rows are not logged; only the
        // per-drop row depends on this setting.
        if (!config.audit().logRareDrops()) {
            return;
        }
        if (queuedRareDrops.incrementAndGet() > maxQueueSize(config)) {
            queuedRareDrops.decrementAndGet();
            logger.warning("XzHarvest rare-drop audit queue is full; dropping rare-drop audit row.");
            return;
        }
        rareDrops.add(new RareDropAuditRecord(
                System.currentTimeMillis(),
                player.getUniqueId().toString(),
                player.getName(),
                key,
                rarity.cropId(),
                rarity.rarity().id(),
                rarity.chancePerMillion(),
                dropId,
                serverVersion,
                pluginVersion,
                "1"
        ));
    }

    public CompletableFuture<Void> flush() {
        HarvestConfig config = configSupplier.get();
        // With auditing off a flush still writes whatever is left over, and returns at once only
        // when nothing at all is pending.
        if (!config.audit().enabled()
                && rareDrops.isEmpty()
                && placedMutations.isEmpty()
                && aggregates.isEmpty()
                && dailyStats.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        // A caller that arrives while a write is in flight gets a completed future and leaves its
        // data for the next flush.
        if (!flushing.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        // Each queue gives at most maxBatchSize rows per flush, while every counter is snapshotted
        // in full; the config read here is also the one the debug check below uses.
        int batchSize = config.audit().maxBatchSize();
        List<RareDropAuditRecord> rareDropBatch = drain(rareDrops, queuedRareDrops, batchSize);
        List<PlacedBlockMutation> placedBatch = drain(placedMutations, queuedPlacedMutations, batchSize);
        List<AggregateSnapshot> aggregateBatch = snapshotAggregates();
        List<PlayerDailyStatsSnapshot> dailyBatch = snapshotDailyStats(System.currentTimeMillis());
        return repository.flush(rareDropBatch, aggregateBatch, dailyBatch, placedBatch)
                .whenComplete((ignored, throwable) -> {
                    // The flag is cleared before restore runs, so another flush may start as soon
                    // as this write ends.
                    flushing.set(false);
                    if (throwable != null) {
                        // On failure the rows go back to their queues and the counts are added
                        // into the counters, so nothing taken for this write is lost.
                        restore(rareDropBatch, aggregateBatch, dailyBatch, placedBatch);
                        logger.log(Level.WARNING, "XzHarvest audit flush failed", throwable);
                    } else if (!rareDropBatch.isEmpty()
                            || !aggregateBatch.isEmpty()
                            || !dailyBatch.isEmpty()
                            || !placedBatch.isEmpty()) {
                        // The listener runs only after a write that carried at least one row or
                        // snapshot.
                        successfulFlushListener.run();
                        if (config.debug()) {
                            logger.info("XzHarvest audit flush persisted rare="
                                    + rareDropBatch.size()
                                    + ", aggregate="
                                    + aggregateBatch.size()
                                    + ", daily="
                                    + dailyBatch.size()
                                    + ", placed="
                                    + placedBatch.size());
                        }
                    }
                });
    }

    /**
     * Rows are appended behind any queued during the failed write, so their order changes;
     * counters use computeIfAbsent because the key may have been removed from its map since the
     * snapshot.
     */
    private void restore(
            List<RareDropAuditRecord> rareDropBatch,
            List<AggregateSnapshot> aggregateBatch,
            List<PlayerDailyStatsSnapshot> dailyBatch,
            List<PlacedBlockMutation> placedBatch
    ) {
        rareDrops.addAll(rareDropBatch);
        // The counters grow with the restored rows, so a restore can push a queue past its cap and
        // make later record calls drop their rows until it drains.
        queuedRareDrops.addAndGet(rareDropBatch.size());
        placedMutations.addAll(placedBatch);
        queuedPlacedMutations.addAndGet(placedBatch.size());
        for (AggregateSnapshot snapshot : aggregateBatch) {
            aggregates.computeIfAbsent(snapshot.key(), ignored -> new AggregateCounter()).add(snapshot);
        }
        for (PlayerDailyStatsSnapshot snapshot : dailyBatch) {
            dailyStats.computeIfAbsent(snapshot.key(), ignored -> new PlayerDailyStatsCounter()).add(snapshot);
        }
    }

    /**
     * This repeats flush() until both row queues are empty and no flush is running, which the
     * counter maps need only one pass to reach. For example, 1200 queued rare drops with
     * maxBatchSize 500 take three flushes.
     */
    public CompletableFuture<Void> flushUntilEmpty() {
        return flush().thenCompose(ignored -> {
            if (flushing.get()) {
                // Another flush is still running, so flush() wrote nothing and the rows it took
                // are not written yet; try again shortly.
                return CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS))
                        .thenCompose(next -> flushUntilEmpty());
            }
            if (rareDrops.isEmpty() && placedMutations.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            // Rows remain, so chain another flush; each pass drains up to one batch from each
            // queue.
            return flushUntilEmpty();
        });
    }

    private AggregateCounter aggregate(String world, HarvestConfig config, String cropType) {
        // The bucket is the flush interval rounded up to whole minutes, at least one: 90 seconds
        // gives 2 minutes and 0 seconds gives 1.
        int bucketMinutes = Math.max(1, (int) Math.ceil(config.audit().flushIntervalSeconds() / 60.0));
        long bucketSizeMillis = bucketMinutes * 60_000L;
        // Round now down to its bucket start: with 2-minute buckets (120000 ms), a time of 1000000
        // ms gives 8 * 120000 = 960000.
        long bucketStart = (System.currentTimeMillis() / bucketSizeMillis) * bucketSizeMillis;
        return aggregates.computeIfAbsent(
                new AggregateKey(bucketStart, bucketMinutes, world, cropType),
                ignored -> new AggregateCounter()
        );
    }

    private PlayerDailyStatsCounter daily(Player player, String cropType) {
        // The day is taken in the default time zone; LocalDate.toString gives yyyy-MM-dd, which
        // snapshotDailyStats compares as text to find past days.
        LocalDate date = Instant.now().atZone(ZoneId.systemDefault()).toLocalDate();
        PlayerDailyStatsKey key = new PlayerDailyStatsKey(
                date.toString(),
                player.getUniqueId().toString(),
                cropType
        );
        return dailyStats.computeIfAbsent(key, ignored -> new PlayerDailyStatsCounter());
    }

    private int maxQueueSize(HarvestConfig config) {
        // The cap is twenty batches but never below 1000: maxBatchSize 100 gives 2000, and 30
        // gives 600, raised to 1000.
        return Math.max(1000, config.audit().maxBatchSize() * 20);
    }

    private <T> List<T> drain(ConcurrentLinkedQueue<T> queue, AtomicInteger size, int maxItems) {
        // The counter only sizes the list's initial capacity; the loop stops at maxItems or as
        // soon as poll finds the queue empty.
        List<T> batch = new ArrayList<>(Math.min(maxItems, Math.max(0, size.get())));
        for (int index = 0; index < maxItems; index++) {
            T value = queue.poll();
            if (value == null) {
                break;
            }
            // Decrementing per item keeps the counter in step with the queue and frees room for
            // new records.
            size.decrementAndGet();
            batch.add(value);
        }
        return batch;
    }

    /**
     * Only snapshots with a nonzero count are sent. A key stays in the map after a snapshot until
     * its bucket has ended and a snapshot finds it empty, since no count can reach it after that.
     */
    private List<AggregateSnapshot> snapshotAggregates() {
        List<AggregateSnapshot> snapshots = new ArrayList<>();
        long now = System.currentTimeMillis();
        aggregates.forEach((key, counter) -> {
            // Reading a counter also zeroes it, so counts arriving after this go into the next
            // flush.
            AggregateSnapshot snapshot = counter.snapshotAndReset(key);
            if (!snapshot.empty()) {
                snapshots.add(snapshot);
            } else if (key.bucketStart() + key.bucketSizeMinutes() * 60_000L <= now) {
                aggregates.remove(key, counter);
            }
        });
        return snapshots;
    }

    /**
     * Like the aggregates, a key of a day before today is removed once a snapshot finds it empty.
     */
    private List<PlayerDailyStatsSnapshot> snapshotDailyStats(long updatedAt) {
        List<PlayerDailyStatsSnapshot> snapshots = new ArrayList<>();
        String today = Instant.ofEpochMilli(updatedAt).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        dailyStats.forEach((key, counter) -> {
            PlayerDailyStatsSnapshot snapshot = counter.snapshotAndReset(key, updatedAt);
            if (!snapshot.empty()) {
                snapshots.add(snapshot);
            } else if (key.statDate().compareTo(today) < 0) {
                dailyStats.remove(key, counter);
            }
        });
        return snapshots;
    }
}
