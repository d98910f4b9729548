/*
 * Runs the sink inside Kafka Connect. start builds the config, the catalog, a SinkWriter and a
 * Coordinator; put hands record batches to the writer. preCommit closes the open writes under a
 * fresh commit id, has the coordinator commit them, and returns the offsets the written result
 * covers for Kafka to commit. stop releases the writer and the coordinator.
 */
package org.apache.iceberg.connect;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.IcebergBuild;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.connect.channel.Coordinator;
import org.apache.iceberg.connect.data.SinkWriter;
import org.apache.iceberg.connect.data.SinkWriterResult;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;

/** The task that writes the records and runs a commit cycle at each offset commit. */
public class IcebergSinkTask extends SinkTask {

  private SinkWriter writer;
  private Coordinator coordinator;

  @Override
  public String version() {
    return IcebergBuild.version();
  }

  @Override
  public void start(Map<String, String> props) {
    // Invalid properties fail here with a ConfigException, before any catalog is built.
    IcebergSinkConfig config = new IcebergSinkConfig(props);
    Catalog catalog =
        CatalogUtil.buildIcebergCatalog(
            config.catalogName(), config.catalogProps(), new Configuration());
    this.writer = new SinkWriter(catalog, config);
    this.coordinator = new Coordinator(catalog, config, context.pluginMetrics());
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    writer.save(records);
  }

  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(
      Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    // A new id per cycle ties the files the writer completes to the coordinator's commit of them.
    UUID commitId = UUID.randomUUID();
    SinkWriterResult result = writer.completeWrite(commitId);
    // Runs before any offset is returned, so if the commit throws, preCommit exits without
    // reporting these offsets.
    coordinator.commit(commitId, result);
    Map<TopicPartition, OffsetAndMetadata> committed = Maps.newHashMap();
    // currentOffsets is ignored: only the offsets the writer result reports are returned, without
    // metadata. An empty result gives an empty map.
    result.sourceOffsets().forEach((tp, offset) -> committed.put(tp, new OffsetAndMetadata(offset.offset())));
    return committed;
  }

  @Override
  public void stop() {
    // Both fields stay null if start failed before assigning them.
    if (writer != null) {
      writer.close();
    }
    if (coordinator != null) {
      coordinator.stop();
    }
  }
}
