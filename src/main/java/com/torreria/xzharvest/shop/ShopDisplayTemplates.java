/*
 * Pairs the item display templates used when the player has the item and when they have none.
 */
package com.torreria.xzharvest.shop;

public record ShopDisplayTemplates(ShopDisplayTemplate available, ShopDisplayTemplate unavailable) {
}
