/*
 * Identifies one aggregate audit row: bucket start and size, world and crop type.
 */
package com.torreria.xzharvest.audit;

public record AggregateKey(long bucketStart, int bucketSizeMinutes, String world, String cropType) {
}
