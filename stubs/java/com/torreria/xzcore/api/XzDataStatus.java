// Stand-in for the maker's core plug-in: a snapshot of a plug-in's database and its tables.
package com.torreria.xzcore.api;

import java.util.List;
import java.util.Map;

/** tableRows keeps the asked order; -1 marks a missing table. */
public record XzDataStatus(String databaseType, String databasePath, boolean healthy,
                           Map<String, Long> tableRows, List<String> warnings) {
}
