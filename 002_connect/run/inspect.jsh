// Prints the snapshots, statistics files and rows of the sample tables.
import java.util.stream.Collectors;
import org.apache.iceberg.*;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;

var catalog = new HadoopCatalog(new org.apache.hadoop.conf.Configuration(), System.getenv("WAREHOUSE"));
for (String name : new String[] {"demo.events", "demo.events_by_kind"}) {
  Table table = catalog.loadTable(TableIdentifier.parse(name));
  System.out.println("== " + name);
  for (Snapshot s : table.snapshots()) {
    System.out.println("snapshot " + s.snapshotId() + " " + s.operation() + " added-records="
        + s.summary().get("added-records") + " total-records=" + s.summary().get("total-records")
        + " statistics-enabled=" + s.summary().get("kafka.connect.statistics-enabled"));
  }
  for (StatisticsFile f : table.statisticsFiles()) {
    System.out.println("statistics file of snapshot " + f.snapshotId() + ": " + f.blobMetadata().stream()
        .map(b -> b.type() + " field " + b.fields() + " " + b.properties()).collect(Collectors.toList()));
  }
  for (PartitionStatisticsFile f : table.partitionStatisticsFiles()) {
    System.out.println("partition statistics file of snapshot " + f.snapshotId() + ": " + f.path());
  }
  var rows = Lists.newArrayList(IcebergGenerics.read(table).build());
  System.out.println(rows.size() + " rows: " + rows);
}
/exit
