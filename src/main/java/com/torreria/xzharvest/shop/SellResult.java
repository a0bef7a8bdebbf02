/*
 * Holds the count of items sold and the money paid. EMPTY stands for no sale.
 */
package com.torreria.xzharvest.shop;

public record SellResult(int itemsSold, double totalPaid) {
    public static final SellResult EMPTY = new SellResult(0, 0D);

    public boolean empty() {
        return itemsSold <= 0;
    }
}
