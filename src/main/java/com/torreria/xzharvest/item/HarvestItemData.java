/*
 * Immutable identity read back from a harvest item's stored crop, rarity and version keys.
 */
package com.torreria.xzharvest.item;

import com.torreria.xzharvest.rarity.RarityId;

public record HarvestItemData(String crop, RarityId rarity, int itemVersion) {
}
