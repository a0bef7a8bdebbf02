package com.torreria.xzharvest.shop;

import java.util.List;

/**
 * The parsed shop menu: its title, row count, the slots of each layout symbol and the templates
 * drawn into them. sellAllSlot and closeSlot are -1 when the layout has none.
 */
public record ShopMenuConfig(
        String title,
        int rows,
        List<Integer> sellSlots,
        List<Integer> fillerSlots,
        List<Integer> previousPageSlots,
        List<Integer> pageInfoSlots,
        List<Integer> nextPageSlots,
        int sellAllSlot,
        int closeSlot,
        boolean fillerEnabled,
        ShopButtonTemplate filler,
        ShopButtonTemplates buttons,
        ShopDisplayTemplates display
) {
    public ShopMenuConfig {
        sellSlots = List.copyOf(sellSlots);
        fillerSlots = List.copyOf(fillerSlots);
        previousPageSlots = List.copyOf(previousPageSlots);
        pageInfoSlots = List.copyOf(pageInfoSlots);
        nextPageSlots = List.copyOf(nextPageSlots);
    }
}
