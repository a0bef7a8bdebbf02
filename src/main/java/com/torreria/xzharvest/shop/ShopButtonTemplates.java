/*
 * Groups the templates for the shop's page navigation, sell-all and close buttons.
 */
package com.torreria.xzharvest.shop;

public record ShopButtonTemplates(
        ShopButtonTemplate previousPage,
        ShopButtonTemplate pageInfo,
        ShopButtonTemplate nextPage,
        ShopButtonTemplate sellAll,
        ShopButtonTemplate close
) {
}
