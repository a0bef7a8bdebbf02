/*
 * The name and lore pattern for one shop item state; the lore is copied into an immutable list.
 */
package com.torreria.xzharvest.shop;

import java.util.List;

public record ShopDisplayTemplate(String name, List<String> lore) {
    public ShopDisplayTemplate {
        lore = List.copyOf(lore);
    }
}
