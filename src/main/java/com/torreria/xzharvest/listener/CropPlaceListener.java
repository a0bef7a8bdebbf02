/*
 * Records blocks placed by players so the harvest listener can refuse rare-drop rolls for them. It
 * runs only when the plugin and the global `trackPlayerPlacedPumpkins` setting are both enabled.
 * It also runs only when some crop definition for the placed block type has placement tracking on.
 * Each recorded placement is stored in the tracker with the player's UUID and audited with the
 * current time.
 */
package com.torreria.xzharvest.listener;

import com.torreria.xzharvest.audit.AuditService;
import com.torreria.xzharvest.config.CropDefinition;
import com.torreria.xzharvest.config.HarvestConfig;
import com.torreria.xzharvest.placed.BlockKey;
import com.torreria.xzharvest.placed.PlacedBlockTracker;

import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public final class CropPlaceListener implements Listener {
    private final Supplier<HarvestConfig> configSupplier;
    private final PlacedBlockTracker tracker;
    private final AuditService auditService;

    public CropPlaceListener(Supplier<HarvestConfig> configSupplier, PlacedBlockTracker tracker, AuditService auditService) {
        this.configSupplier = configSupplier;
        this.tracker = tracker;
        this.auditService = auditService;
    }

    /**
     * Placements that another handler cancelled are never recorded, so no mark is left for a block
     * that did not appear.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        HarvestConfig config = configSupplier.get();
        if (!config.enabled()) {
            return;
        }
        if (!config.performance().trackPlayerPlacedPumpkins()) {
            return;
        }
        // Only the first definition for this block type that tracks placements is needed here; its
        // value is used only to decide whether to record.
        Optional<CropDefinition> crop = config.cropsForBlock(event.getBlockPlaced().getType()).stream()
                .filter(CropDefinition::trackPlayerPlacedBlocks)
                .findFirst();
        if (crop.isEmpty()) {
            return;
        }
        BlockKey key = BlockKey.from(event.getBlockPlaced());
        tracker.markPlaced(key, event.getPlayer().getUniqueId());
        auditService.recordPlaced(key, event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }
}
