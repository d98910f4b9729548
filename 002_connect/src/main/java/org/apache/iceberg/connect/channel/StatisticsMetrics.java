package org.apache.iceberg.connect.channel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.iceberg.connect.data.StatisticsHealth;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.PluginMetrics;

/**
 * The health of statistics in the plugin metrics. The attached health gets a table count under
 * {@code statistics-tables-gap-over-limit}, {@code statistics-tables-missing-baseline} and {@code
 * statistics-tables-stale}.
 *
 * <p>The attached health is held in an {@link AtomicReference}, so a gauge read is cheap; with no
 * health attached every gauge reads zero.
 */
class StatisticsMetrics {

  /**
   * Each gauge counts the tables of the attached health whose flags pass its predicate; the name
   * and description go to the plugin metrics unchanged.
   */
  private static final List<TableCountMetric> METRICS =
      ImmutableList.of(
          new TableCountMetric(
              "statistics-tables-gap-over-limit",
              "Number of tables whose latest statistics step could not fit the snapshot gap or an"
                  + " uncovered column within the gap limit; their NDV stays behind until statistics"
                  + " are recomputed",
              StatisticsHealth.Flags::gapOverLimit),
          new TableCountMetric(
              "statistics-tables-missing-baseline",
              "Number of non-empty tables that have no statistics, or have columns without"
                  + " statistics, to build NDV on; compute statistics for the table or those columns"
                  + " once to start incremental updates",
              StatisticsHealth.Flags::missingBaseline),
          new TableCountMetric(
              "statistics-tables-stale",
              "Number of tables whose latest NDV statistics exceed"
                  + " iceberg.tables.statistics.stale-deleted-ratio; recompute table statistics",
              StatisticsHealth.Flags::stale));

  private final AtomicReference<StatisticsHealth> current = new AtomicReference<>();
  private PluginMetrics registeredIn = null;
  // The metrics exist only between register() and unregister(), and they get
  // unregistered in the exact set register() created
  private final List<MetricName> registered = Lists.newArrayList();

  /**
   * Registers the gauges in the metrics. If any registration throws, the already added gauges get
   * removed again and the error rethrows.
   */
  void register(PluginMetrics pluginMetrics) {
    // The names are collected locally, so a failed registration leaves registeredIn and registered
    // as they were, and only a full success gets recorded.
    List<MetricName> added = Lists.newArrayList();
    try {
      for (TableCountMetric metric : METRICS) {
        MetricName name =
            pluginMetrics.metricName(metric.name, metric.description, new LinkedHashMap<>());
        // The gauge reads the attached health at every measurement, so a health attached after the
        // registration still shows up.
        pluginMetrics.addMetric(name, (Measurable) (config, now) -> count(metric.flag));
        added.add(name);
      }
    } catch (RuntimeException error) {
      // Only the names added by this call get removed; a failed removal is suppressed onto the
      // original error, so the registration error is the one that surfaces.
      for (MetricName name : added) {
        try {
          pluginMetrics.removeMetric(name);
        } catch (RuntimeException remove) {
          error.addSuppressed(remove);
        }
      }
      throw error;
    }

    registeredIn = pluginMetrics;
    registered.addAll(added);
  }

  /**
   * Removes what {@link #register} added. Every metric gets its removal, so one early error cannot
   * leave the rest registered; the first error rethrows after the loop. Calling it before the
   * registration removes nothing.
   */
  void unregister() {
    // The state is cleared before any removal, so a throwing removal still leaves this
    // unregistered and a second call removes nothing. Before register() the list is empty and the
    // null metrics are never touched.
    PluginMetrics from = registeredIn;
    List<MetricName> names = ImmutableList.copyOf(registered);
    registeredIn = null;
    registered.clear();

    RuntimeException first = null;
    for (MetricName name : names) {
      try {
        from.removeMetric(name);
      } catch (RuntimeException error) {
        if (first == null) {
          first = error;
        } else {
          first.addSuppressed(error);
        }
      }
    }

    if (first != null) {
      throw first;
    }
  }

  /** Takes the health of the committer. */
  void attach(StatisticsHealth health) {
    current.set(health);
  }

  /** Leaves the health if it is still the one that was attached. */
  void detach(StatisticsHealth health) {
    // A committer detaching late cannot clear a health that another committer attached after it.
    current.compareAndSet(health, null);
  }

  private double count(Predicate<StatisticsHealth.Flags> flag) {
    // The reference is read once, so a concurrent detach cannot null it mid-read
    StatisticsHealth health = current.get();
    // With no health attached the gauge reads 0.
    return health == null ? 0D : health.count(flag);
  }

  /**
   * One gauge: its metric name, its description and the flag that selects the counted tables.
   */
  private static final class TableCountMetric {

    private final String name;
    private final String description;
    private final Predicate<StatisticsHealth.Flags> flag;

    private TableCountMetric(
        String name, String description, Predicate<StatisticsHealth.Flags> flag) {
      this.name = name;
      this.description = description;
      this.flag = flag;
    }
  }
}
