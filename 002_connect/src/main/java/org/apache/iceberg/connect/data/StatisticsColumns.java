package org.apache.iceberg.connect.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.Schema;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.relocated.com.google.common.annotations.VisibleForTesting;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Resolves which columns of a table the automatic statistics support measures. */
public class StatisticsColumns {
  private static final Logger LOG = LoggerFactory.getLogger(StatisticsColumns.class);

  public static final int DEFAULT_MAX_COLUMNS = 100;

  // a column of a table and schema version is warned about only once
  private static final Set<String> WARNED_KEYS = Sets.newConcurrentHashSet();

  private StatisticsColumns() {}

  public static List<Types.NestedField> resolve(
      TableIdentifier table,
      Schema schema,
      List<String> explicit,
      boolean caseInsensitive) {

    if (explicit == null) {
      // without an explicit list, measure the first columns that can be measured
      List<Types.NestedField> columns = Lists.newArrayList();
      for (Types.NestedField field : schema.columns()) {
        if (!suitable(field.type())) {
          continue;
        }

        columns.add(field);
        if (columns.size() == DEFAULT_MAX_COLUMNS) {
          break;
        }
      }

      return columns;
    }

    Map<Integer, Types.NestedField> columns = Maps.newLinkedHashMap();
    for (String name : explicit) {
      Types.NestedField field =
          caseInsensitive ? schema.caseInsensitiveFindField(name) : schema.findField(name);
      if (field == null) {
        warnOnce(table, schema, name, "there is no such column");
        continue;
      }

      if (schema.columns().stream().noneMatch(top -> top.fieldId() == field.fieldId())) {
        warnOnce(table, schema, name, "it is not a top-level column");
        continue;
      }

      if (!suitable(field.type())) {
        warnOnce(table, schema, name, "its type " + field.type() + " is not supported");
        continue;
      }

      // a column can appear twice in the list, keep the first occurrence
      columns.putIfAbsent(field.fieldId(), field);
    }

    return Lists.newArrayList(columns.values());
  }

  private static boolean suitable(Type type) {
    if (!type.isPrimitiveType()) {
      return false;
    }

    switch (type.typeId()) {
      case UNKNOWN:
      case GEOMETRY:
      case GEOGRAPHY:
        return false;
      default:
        return true;
    }
  }

  private static void warnOnce(
      TableIdentifier table, Schema schema, String name, String reason) {
    String key = table + "\u0000" + schema.schemaId() + "\u0000" + name;
    if (WARNED_KEYS.add(key)) {
      LOG.warn(
          "Skipping statistics column '{}' of table {} (schema {}): {}",
          name,
          table,
          schema.schemaId(),
          reason);
    }
  }

  @VisibleForTesting
  static int warnedKeyCount() {
    return WARNED_KEYS.size();
  }
}
