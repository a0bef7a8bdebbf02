/*
 * Holds one switch: whether player-placed pumpkins are tracked.
 */
package com.torreria.xzharvest.config;

public record PerformanceSettings(boolean trackPlayerPlacedPumpkins) {
}
