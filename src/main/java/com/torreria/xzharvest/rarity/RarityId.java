/*
 * Names the four harvest rarities with a config id, a display name and a roll order. GIANT has the
 * lowest order value (1) and FINE the highest (4).
 */
package com.torreria.xzharvest.rarity;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum RarityId {
    FINE("fine", "Fine", 4),
    GOLDEN("golden", "Golden", 3),
    ENCHANTED("enchanted", "Enchanted", 2),
    GIANT("giant", "Giant", 1);

    private final String id;
    private final String displayName;
    private final int rollOrder;

    RarityId(String id, String displayName, int rollOrder) {
        this.id = id;
        this.displayName = displayName;
        this.rollOrder = rollOrder;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int rollOrder() {
        return rollOrder;
    }

    public static Optional<RarityId> find(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }

        // Lookup matches the id only, not the display name, after trimming and lower-casing with
        // Locale.ROOT, so " Golden " finds GOLDEN while null or blank input gives an empty
        // Optional.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(rarity -> rarity.id.equals(normalized))
                .findFirst();
    }
}
