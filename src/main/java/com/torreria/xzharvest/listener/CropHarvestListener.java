/*
 * Turns a survival or adventure player breaking a tracked crop block into a chance at a rare item
 * drop. A crop counts only if it is configured for the block type, and ageable crops count only
 * when fully grown. Blocks that players placed are skipped and taken out of the placement tracker.
 * An eligible break is audited first. Then a rarity roll decides whether an item is dropped,
 * audited and announced.
 */
package com.torreria.xzharvest.listener;

import com.torreria.xzharvest.audit.AuditService;
import com.torreria.xzharvest.config.CropDefinition;
import com.torreria.xzharvest.config.CropMechanic;
import com.torreria.xzharvest.config.HarvestConfig;
import com.torreria.xzharvest.config.MiniText;
import com.torreria.xzharvest.config.RarityDefinition;
import com.torreria.xzharvest.item.HarvestItemFactory;
import com.torreria.xzharvest.placed.BlockKey;
import com.torreria.xzharvest.placed.PlacedBlockTracker;
import com.torreria.xzharvest.rarity.RarityId;
import com.torreria.xzharvest.rarity.RarityRoller;
import com.torreria.xzharvest.rarity.RollResult;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public final class CropHarvestListener implements Listener {
    private final Supplier<HarvestConfig> configSupplier;
    private final PlacedBlockTracker tracker;
    private final AuditService auditService;
    private final RarityRoller roller;
    private final HarvestItemFactory itemFactory;

    public CropHarvestListener(
            Supplier<HarvestConfig> configSupplier,
            PlacedBlockTracker tracker,
            AuditService auditService,
            RarityRoller roller,
            HarvestItemFactory itemFactory
    ) {
        this.configSupplier = configSupplier;
        this.tracker = tracker;
        this.auditService = auditService;
        this.roller = roller;
        this.itemFactory = itemFactory;
    }

    /**
     * MONITOR priority with `ignoreCancelled` means this runs after the other handlers, and only
     * for breaks that were not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        HarvestConfig config = configSupplier.get();
        if (!config.enabled()) {
            return;
        }
        Block block = event.getBlock();
        Optional<CropDefinition> crop = matchingCrop(config, block);
        if (crop.isEmpty()) {
            return;
        }
        if (!config.allowsWorld(block.getWorld().getName())) {
            return;
        }
        Player player = event.getPlayer();
        GameMode gameMode = player.getGameMode();
        // Creative and spectator breaks are ignored, so they are neither audited nor rolled.
        if (gameMode != GameMode.SURVIVAL && gameMode != GameMode.ADVENTURE) {
            return;
        }
        CropDefinition definition = crop.get();
        BlockKey key = BlockKey.from(block);
        // Breaking a placed block clears its mark, so a later crop at the same spot is judged on
        // its own.
        if (definition.trackPlayerPlacedBlocks() && tracker.contains(key)) {
            tracker.remove(key);
            auditService.recordPlacedBroken(player, key, definition);
            return;
        }

        // The break is audited as eligible even when rolls are off for this crop or the roll then
        // fails.
        auditService.recordEligible(player, key, definition);
        if (!config.rollsEnabled(definition)) {
            return;
        }
        RollResult result = roller.roll(definition.enabledRaritiesInRollOrder());
        if (!result.successful()) {
            return;
        }
        RarityDefinition rarity = result.rarity();
        HarvestItemFactory.CreatedHarvestItem item = itemFactory.create(rarity, 1);
        // The 0.5 offsets aim the drop at the centre of the broken block.
        block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), item.itemStack());
        auditService.recordRareDrop(player, key, rarity, item.dropId());
        sendDropFeedback(config, player, rarity);
    }

    private Optional<CropDefinition> matchingCrop(HarvestConfig config, Block block) {
        // The first matching definition wins. A non-ageable definition matches at any growth
        // stage, while an ageable one matches only when `isMature` holds.
        return config.cropsForBlock(block.getType()).stream()
                .filter(crop -> crop.mechanic() != CropMechanic.AGEABLE || isMature(block))
                .findFirst();
    }

    private boolean isMature(Block block) {
        // Block data that is not `Ageable` counts as immature, so ageable definitions never match
        // such blocks.
        return block.getBlockData() instanceof Ageable ageable
                && ageable.getAge() >= ageable.getMaximumAge();
    }

    /**
     * The private message and the server-wide GIANT broadcast are enabled separately, so a giant
     * drop can trigger both, one or neither.
     */
    private void sendDropFeedback(HarvestConfig config, Player player, RarityDefinition rarity) {
        if (config.messages().rareDropEnabled()) {
            player.sendMessage(MiniText.render(
                    config.messages().rareDropText(),
                    Map.of("item_name", rarity.displayName())
            ));
        }
        if (rarity.rarity() == RarityId.GIANT && config.messages().giantBroadcastEnabled()) {
            player.getServer().broadcast(MiniText.render(
                    config.messages().giantBroadcastText(),
                    Map.of("player", player.getName(), "item_name", rarity.displayName())
            ));
        }
    }
}
