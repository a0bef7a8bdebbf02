/*
 * One queued placed-block change: an INSERT with placer UUID and time, or a DELETE.
 */
package com.torreria.xzharvest.audit;

import com.torreria.xzharvest.placed.BlockKey;

public record PlacedBlockMutation(PlacedBlockMutation.Type type, BlockKey key, String placedByUuid, long placedAt) {
    public enum Type {
        INSERT,
        DELETE
    }
}
