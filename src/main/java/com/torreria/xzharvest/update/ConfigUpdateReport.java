package com.torreria.xzharvest.update;

import java.util.List;

/**
 * What a check or an apply found and did. backupPath is empty when no backup was written.
 */
public record ConfigUpdateReport(
        boolean changesNeeded,
        boolean applied,
        boolean validAfterApply,
        String backupPath,
        List<String> lines
) {
    public ConfigUpdateReport {
        lines = List.copyOf(lines);
    }
}
