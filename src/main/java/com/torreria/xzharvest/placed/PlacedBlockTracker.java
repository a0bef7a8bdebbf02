/*
 * Holds placed-pumpkin positions in a concurrent in-memory set that can be read and changed from
 * several threads.
 */
package com.torreria.xzharvest.placed;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlacedBlockTracker {
    private final Set<BlockKey> placedPumpkins = ConcurrentHashMap.newKeySet();

    public void hydrate(Collection<BlockKey> keys) {
        // Clearing and then adding are separate steps, so a concurrent contains call may briefly
        // see an empty or partly filled set.
        placedPumpkins.clear();
        placedPumpkins.addAll(keys);
    }

    public boolean contains(BlockKey key) {
        return placedPumpkins.contains(key);
    }

    /**
     * Returns true only when the key was not already tracked; the UUID argument is ignored.
     */
    public boolean markPlaced(BlockKey key, UUID ignoredPlacedBy) {
        return placedPumpkins.add(key);
    }

    public boolean remove(BlockKey key) {
        return placedPumpkins.remove(key);
    }

    public int size() {
        return placedPumpkins.size();
    }
}
