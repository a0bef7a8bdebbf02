/*
 * An immutable description of one sellable shop line: its key, crop id, display name, unit price,
 * glint flag and item matcher. The shorter constructors default glint to false, take the crop id
 * from the matcher, or both.
 */
package com.torreria.xzharvest.shop;

public record ShopEntry(String key, String cropId, String displayName, double price, boolean glint, ShopItemMatcher matcher) {
    public ShopEntry(String key, String displayName, double price, ShopItemMatcher matcher) {
        this(key, matcher.cropId(), displayName, price, false, matcher);
    }

    public ShopEntry(String key, String displayName, double price, boolean glint, ShopItemMatcher matcher) {
        this(key, matcher.cropId(), displayName, price, glint, matcher);
    }

    public ShopEntry(String key, String cropId, String displayName, double price, ShopItemMatcher matcher) {
        this(key, cropId, displayName, price, false, matcher);
    }
}
