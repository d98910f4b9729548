/*
 * Checks how IcebergSinkConfig parses its properties. Bad or missing values must fail with a
 * ConfigException whose message names the offending key. Keys under iceberg.table.<name>. must
 * override the sink-wide iceberg.tables.* defaults for that one table, and tables without their
 * own keys must fall back to those defaults.
 */
package org.apache.iceberg.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.kafka.common.config.ConfigException;
import org.junit.jupiter.api.Test;

class IcebergSinkConfigTest {

  @Test
  void refusesBadConfigsNamingTheKey() {
    // An empty map lacks the required iceberg.tables key, so construction fails before any other
    // key is read.
    ConfigException missing =
        assertThrows(ConfigException.class, () -> new IcebergSinkConfig(ImmutableMap.of()));
    assertTrue(missing.getMessage().contains("iceberg.tables"), missing.getMessage());

    // 0 would make StatisticsRetention throw at every commit; -1 keeps all
    ConfigException zero =
        assertThrows(
            ConfigException.class,
            () ->
                new IcebergSinkConfig(
                    ImmutableMap.of(
                        "iceberg.tables", "db.t", "iceberg.tables.statistics.retain-snapshots", "0")));
    assertTrue(zero.getMessage().contains("retain-snapshots"), zero.getMessage());
    // -1 is accepted and returned unchanged by statisticsRetainSnapshots.
    assertEquals(
        -1,
        new IcebergSinkConfig(
                ImmutableMap.of(
                    "iceberg.tables", "db.t", "iceberg.tables.statistics.retain-snapshots", "-1"))
            .statisticsRetainSnapshots());
  }

  @Test
  void tableConfigOverridesTheSinkDefaults() {
    // db.a overrides branch, columns and enabled; db.b's own key omits the statistics. segment
    // that db.a's keys use, and the assertions below expect it to still win, giving true over the
    // sink-wide false.
    Map<String, String> props =
        ImmutableMap.<String, String>builder()
            .put("iceberg.tables", "db.a,db.b")
            .put("iceberg.catalog.type", "hadoop")
            .put("iceberg.tables.default-commit-branch", "staging")
            .put("iceberg.tables.statistics.partition-stats-enabled", "false")
            .put("iceberg.table.db.a.commit-branch", "audit")
            .put("iceberg.table.db.a.statistics.columns", "id, name")
            .put("iceberg.table.db.a.statistics.enabled", "false")
            .put("iceberg.table.db.b.partition-stats-enabled", "true")
            .build();
    IcebergSinkConfig config = new IcebergSinkConfig(props);
    // Only the iceberg.catalog. keys reach catalogProps, with that prefix stripped:
    // iceberg.catalog.type=hadoop becomes the single entry type=hadoop.
    assertEquals(ImmutableMap.of("type", "hadoop"), config.catalogProps());

    TableSinkConfig a = config.tableConfig("db.a");
    assertEquals("audit", a.commitBranch());
    // The comma list "id, name" is split and trimmed into two column names.
    assertEquals(List.of("id", "name"), a.statisticsColumns());
    assertFalse(a.statisticsEnabled());
    // db.a sets no partition-stats key of its own, so it inherits the sink-wide false.
    assertFalse(a.partitionStatsEnabled());

    TableSinkConfig b = config.tableConfig("db.b");
    assertEquals("staging", b.commitBranch());
    // With no columns configured the value is null rather than an empty list.
    assertNull(b.statisticsColumns());
    assertTrue(b.statisticsEnabled());
    assertTrue(b.partitionStatsEnabled());

    // the sink-wide switch turns every table's statistics off
    Map<String, String> off = Map.of("iceberg.tables", "db.b", "iceberg.tables.statistics.enabled", "false");
    assertFalse(new IcebergSinkConfig(off).tableConfig("db.b").statisticsEnabled());
  }
}
