/*
 * Buffers records for one commit. save routes each record to its table names, lazily creates and
 * caches one writer per name, and notes the next offset of each topic partition. completeWrite
 * completes every writer, discards them and hands over a copy of the offsets, so each commit
 * starts with fresh writers and an empty offset map. close releases writers that were never
 * completed.
 */
package org.apache.iceberg.connect.data;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;

/** Routes the records to their tables, writes them per table and keeps the source offsets. */
public class SinkWriter {

  private final Catalog catalog;
  private final IcebergSinkConfig config;
  private final RecordRouter router;
  private final Map<String, RecordWriter> writers = Maps.newHashMap();
  private final Map<TopicPartition, Offset> sourceOffsets = Maps.newHashMap();

  public SinkWriter(Catalog catalog, IcebergSinkConfig config) {
    this.catalog = catalog;
    this.config = config;
    this.router = new AllTablesRecordRouter(config.tables());
  }

  public void save(Collection<SinkRecord> records) {
    for (SinkRecord record : records) {
      for (String table : router.route(record)) {
        writers.computeIfAbsent(table, this::writerFor).write(record);
      }
      // the next offset to consume
      sourceOffsets.put(
          new TopicPartition(record.topic(), record.kafkaPartition()),
          new Offset(
              record.kafkaOffset() + 1,
              record.timestamp() == null
                  ? null
                  : OffsetDateTime.ofInstant(Instant.ofEpochMilli(record.timestamp()), ZoneOffset.UTC)));
    }
  }

  private RecordWriter writerFor(String tableName) {
    TableIdentifier identifier = TableIdentifier.parse(tableName);
    Table table;
    try {
      table = catalog.loadTable(identifier);
    } catch (NoSuchTableException e) {
      // The fallback writer is cached like a real one, so the missing table is not looked up again
      // until completeWrite clears the map. The exception path leaves no entry, since
      // computeIfAbsent stores nothing when the function throws.
      if (router.ignoreMissingTable()) {
        return new NoOpWriter();
      }
      throw new DataException("Table " + tableName + " does not exist", e);
    }
    return new IcebergRecordWriter(catalog.name(), identifier, table, config);
  }

  /** Completes the writers of the commit and hands over their results and offsets. */
  public SinkWriterResult completeWrite(UUID commitId) {
    List<RecordWriteResult> results = Lists.newArrayList();
    writers.values().forEach(writer -> results.addAll(writer.complete(commitId)));
    // If any writer's complete throws, neither map is cleared.
    writers.clear();
    // The offsets are copied before clearing, so the result keeps them.
    SinkWriterResult result = new SinkWriterResult(results, Maps.newHashMap(sourceOffsets));
    sourceOffsets.clear();
    return result;
  }

  public void close() {
    // After completeWrite the map is empty, so this closes only the writers opened since then.
    writers.values().forEach(RecordWriter::close);
    writers.clear();
  }
}
