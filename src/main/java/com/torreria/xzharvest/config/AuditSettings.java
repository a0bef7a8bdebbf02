/*
 * Audit logging switches, plus flush interval and batch size (each at least one).
 */
package com.torreria.xzharvest.config;

public record AuditSettings(
        boolean enabled,
        boolean logRareDrops,
        int flushIntervalSeconds,
        int maxBatchSize
) {
}
