/*
 * Declares and reads the sink connector's settings on top of Kafka's AbstractConfig. A static
 * ConfigDef holds the typed, defaulted and range-checked global properties, the constructor parses
 * and validates the raw map against it, and the getters return the parsed values. Catalog
 * properties and per-table settings are not declared; they are read from the raw originals by
 * prefix. tableConfig builds one TableSinkConfig per table name from its "iceberg.table.<name>."
 * keys, falls back to the global defaults, and caches the result for the life of this instance.
 */
package org.apache.iceberg.connect;

import java.util.List;
import java.util.Map;

import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.util.PropertyUtil;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;

/** The configuration of the sink connector. */
public class IcebergSinkConfig extends AbstractConfig {

  /**
   * Defined with NO_DEFAULT_VALUE, so constructing the config without this key throws a
   * ConfigException.
   */
  public static final String TABLES_PROP = "iceberg.tables";
  public static final String CATALOG_NAME_PROP = "iceberg.catalog";
  /**
   * Not declared in the ConfigDef: catalogProps collects these keys from the raw originals.
   * CATALOG_NAME_PROP lacks the trailing dot, so it never falls under this prefix.
   */
  public static final String CATALOG_PROP_PREFIX = "iceberg.catalog.";
  /**
   * Per-table keys are never declared; tableConfig finds them by this prefix plus the table name
   * and a dot.
   */
  public static final String TABLE_PROP_PREFIX = "iceberg.table.";
  public static final String CONNECT_GROUP_ID_PROP = "iceberg.connect.group-id";
  public static final String COMMIT_THREADS_PROP = "iceberg.control.commit.threads";
  public static final String DEFAULT_COMMIT_BRANCH_PROP = "iceberg.tables.default-commit-branch";
  public static final String SCHEMA_CASE_INSENSITIVE_PROP = "iceberg.tables.schema-case-insensitive";
  public static final String COPY_ON_WRITE_PROP = "iceberg.tables.copy-on-write";
  public static final String STAGING_LOCATION_PROP = "iceberg.tables.staging-location";
  public static final String STATISTICS_ENABLED_PROP = "iceberg.tables.statistics.enabled";
  public static final String PARTITION_STATS_ENABLED_PROP =
      "iceberg.tables.statistics.partition-stats-enabled";
  public static final String STATISTICS_GAP_MAX_FILES_PROP = "iceberg.tables.statistics.gap-max-files";
  public static final String STATISTICS_GAP_MAX_BYTES_PROP = "iceberg.tables.statistics.gap-max-bytes";
  public static final String STATISTICS_LG_NOMINAL_ENTRIES_PROP =
      "iceberg.tables.statistics.lg-nominal-entries";
  public static final String STATISTICS_STALE_DELETED_RATIO_PROP =
      "iceberg.tables.statistics.stale-deleted-ratio";
  public static final String STATISTICS_RETAIN_SNAPSHOTS_PROP =
      "iceberg.tables.statistics.retain-snapshots";

  // per table, after "iceberg.table.<name>."
  static final String COMMIT_BRANCH = "commit-branch";
  static final String STATISTICS_ENABLED = "statistics.enabled";
  static final String STATISTICS_COLUMNS = "statistics.columns";
  static final String PARTITION_STATS_ENABLED = "partition-stats-enabled";

  /**
   * Built once at class load, so the commit-threads default uses the processor count seen at that
   * moment.
   */
  private static final ConfigDef CONFIG_DEF = newConfigDef();

  /**
   * Concurrent because tableConfig may be called from several threads; the first call for a name
   * fixes that table's settings for this instance.
   */
  private final Map<String, TableSinkConfig> tableConfigs = Maps.newConcurrentMap();

  /**
   * The ConfigDef the connector reports; it is the same instance the constructor validates
   * against.
   */
  public static ConfigDef configDef() {
    return CONFIG_DEF;
  }

  private static ConfigDef newConfigDef() {
    return new ConfigDef()
        .define(TABLES_PROP, Type.LIST, ConfigDef.NO_DEFAULT_VALUE, Importance.HIGH,
            "Comma-delimited list of the tables every record is written to")
        .define(CATALOG_NAME_PROP, Type.STRING, "iceberg", Importance.MEDIUM,
            "Name of the catalog; its properties are the ones prefixed with iceberg.catalog.")
        .define(CONNECT_GROUP_ID_PROP, Type.STRING, null, Importance.LOW,
            "Name of the Connect consumer group, connect-<connector name> by default")
        .define(COMMIT_THREADS_PROP, Type.INT,
            Runtime.getRuntime().availableProcessors() * 2, ConfigDef.Range.atLeast(1),
            Importance.MEDIUM, "Number of threads of the commits and statistics steps")
        .define(DEFAULT_COMMIT_BRANCH_PROP, Type.STRING, null, Importance.MEDIUM,
            "Branch of the commits of a table without its own commit-branch; main when unset")
        .define(SCHEMA_CASE_INSENSITIVE_PROP, Type.BOOLEAN, false, Importance.MEDIUM,
            "Whether column names are matched case-insensitively")
        .define(COPY_ON_WRITE_PROP, Type.BOOLEAN, false, Importance.MEDIUM,
            "Whether the sink runs the copy-on-write coordination of the tables")
        .define(STAGING_LOCATION_PROP, Type.STRING, null, Importance.LOW,
            "Location of the staged files; under the table location when unset")
        .define(STATISTICS_ENABLED_PROP, Type.BOOLEAN, true, Importance.MEDIUM,
            "Whether NDV and partition statistics are kept up to date at each commit")
        .define(PARTITION_STATS_ENABLED_PROP, Type.BOOLEAN, true, Importance.LOW,
            "Whether partition statistics are written, for tables without their own setting")
        .define(STATISTICS_GAP_MAX_FILES_PROP, Type.LONG, 1000L, ConfigDef.Range.atLeast(0),
            Importance.LOW, "Most data files read to cover a gap of snapshots without statistics")
        .define(STATISTICS_GAP_MAX_BYTES_PROP, Type.LONG, 10L * 1024 * 1024 * 1024,
            ConfigDef.Range.atLeast(0), Importance.LOW,
            "Most bytes read to cover a gap of snapshots without statistics")
        .define(STATISTICS_LG_NOMINAL_ENTRIES_PROP, Type.INT, 12, ConfigDef.Range.between(4, 26),
            Importance.LOW, "Log2 of the nominal entries of a theta sketch (12 gives 4096)")
        .define(STATISTICS_STALE_DELETED_RATIO_PROP, Type.DOUBLE, 0.2, ConfigDef.Range.atLeast(0),
            Importance.LOW, "Share of sketched rows no longer live above which NDV is stale")
        .define(STATISTICS_RETAIN_SNAPSHOTS_PROP, Type.INT, 5,
            (name, value) -> {
              // The value arrives already parsed as INT, so the cast holds.
              int retain = (Integer) value;
              // Only -1 escapes the lower bound: -1 and 5 pass, while 0 or -3 throw.
              if (retain != -1 && retain < 1) {
                throw new ConfigException(name, value, "must be -1 (keep all) or at least 1");
              }
            },
            Importance.LOW, "Number of snapshots whose statistics are kept, -1 keeps all");
  }

  public IcebergSinkConfig(Map<String, String> originalProps) {
    // AbstractConfig parses and validates here, so a missing table list, a bad type or an
    // out-of-range value fails construction with a ConfigException.
    super(CONFIG_DEF, originalProps);
  }

  public List<String> tables() {
    return getList(TABLES_PROP);
  }

  public String catalogName() {
    return getString(CATALOG_NAME_PROP);
  }

  public Map<String, String> catalogProps() {
    // Returns the keys under the prefix with the prefix removed, e.g. "iceberg.catalog.uri" comes
    // back as "uri".
    return PropertyUtil.propertiesWithPrefix(originalsStrings(), CATALOG_PROP_PREFIX);
  }

  public String connectorName() {
    // "name" is not declared in the ConfigDef, so it comes from the raw originals and is null when
    // absent.
    return originalsStrings().get("name");
  }

  public String connectGroupId() {
    // An explicit group id wins. Otherwise the id is derived from the connector name, e.g.
    // "orders" gives "connect-orders". With neither set, checkNotNull throws a
    // NullPointerException.
    String groupId = getString(CONNECT_GROUP_ID_PROP);
    if (groupId != null) {
      return groupId;
    }

    String connectorName = connectorName();
    Preconditions.checkNotNull(connectorName, "Connector name cannot be null");
    return "connect-" + connectorName;
  }

  public int commitThreads() {
    return getInt(COMMIT_THREADS_PROP);
  }

  public boolean schemaCaseInsensitive() {
    return getBoolean(SCHEMA_CASE_INSENSITIVE_PROP);
  }

  public boolean copyOnWrite() {
    return getBoolean(COPY_ON_WRITE_PROP);
  }

  public String stagingLocation() {
    return getString(STAGING_LOCATION_PROP);
  }

  /** Whether the sink keeps statistics at all; each table may still turn them off. */
  public boolean statisticsInUse() {
    // Combined with each table's own flag in tableConfig, so false here turns statistics off for
    // every table.
    return getBoolean(STATISTICS_ENABLED_PROP);
  }

  public long statisticsGapMaxFiles() {
    return getLong(STATISTICS_GAP_MAX_FILES_PROP);
  }

  public long statisticsGapMaxBytes() {
    return getLong(STATISTICS_GAP_MAX_BYTES_PROP);
  }

  public int statisticsLgNominalEntries() {
    return getInt(STATISTICS_LG_NOMINAL_ENTRIES_PROP);
  }

  public double statisticsStaleDeletedRatio() {
    return getDouble(STATISTICS_STALE_DELETED_RATIO_PROP);
  }

  public int statisticsRetainSnapshots() {
    return getInt(STATISTICS_RETAIN_SNAPSHOTS_PROP);
  }

  @SuppressWarnings("unchecked")
  public TableSinkConfig tableConfig(String tableName) {
    // computeIfAbsent builds the settings on the first call for a name and returns the cached
    // object afterwards.
    return tableConfigs.computeIfAbsent(
        tableName,
        name -> {
          // The prefix is stripped, so for the name "db.orders" the key
          // "iceberg.table.db.orders.commit-branch" arrives as "commit-branch".
          Map<String, Object> props = originalsWithPrefix(TABLE_PROP_PREFIX + name + ".");
          // The table's own branch wins, then the global default branch. When both are unset the
          // branch is null, which TableSinkConfig treats as main.
          Object branch = props.getOrDefault(COMMIT_BRANCH, getString(DEFAULT_COMMIT_BRANCH_PROP));
          // Parsed as a comma list only when present; absence stays null, meaning the default
          // columns.
          Object columns = props.get(STATISTICS_COLUMNS);
          // Statistics stay on for a table only if both the global switch and the table's flag
          // (default true) are on, e.g. global false with table true gives false. Partition
          // statistics take the table's flag, or else the global setting.
          return new TableSinkConfig(
              (String) branch,
              columns == null
                  ? null
                  : (List<String>) ConfigDef.parseType(STATISTICS_COLUMNS, columns, Type.LIST),
              statisticsInUse() && flag(props, STATISTICS_ENABLED, true),
              flag(props, PARTITION_STATS_ENABLED, getBoolean(PARTITION_STATS_ENABLED_PROP)));
        });
  }

  /**
   * Raw values may be strings. parseType turns "true" or "false" into a Boolean and throws a
   * ConfigException for any other text; a missing key gives the default.
   */
  private static boolean flag(Map<String, Object> props, String key, boolean defaultValue) {
    Object value = props.get(key);
    return value == null ? defaultValue : (Boolean) ConfigDef.parseType(key, value, Type.BOOLEAN);
  }
}
