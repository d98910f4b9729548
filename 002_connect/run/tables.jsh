// Creates the sample tables in the Hadoop catalog at $WAREHOUSE. demo.events gets rows before the
// connector starts, committed as the connector would with statistics on but without their
// statistics, so the connector catches them up at start-up.
import java.util.Map;
import org.apache.iceberg.*;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.*;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.types.Types;

var catalog = new HadoopCatalog(new org.apache.hadoop.conf.Configuration(), System.getenv("WAREHOUSE"));
var schema = new Schema(
    Types.NestedField.optional(1, "id", Types.LongType.get()),
    Types.NestedField.optional(2, "kind", Types.StringType.get()),
    Types.NestedField.optional(3, "amount", Types.DoubleType.get()));
var events = catalog.createTable(TableIdentifier.parse("demo.events"), schema,
    PartitionSpec.unpartitioned(), Map.of("format-version", "2"));
catalog.createTable(TableIdentifier.parse("demo.events_by_kind"), schema,
    PartitionSpec.builderFor(schema).identity("kind").build(), Map.of("format-version", "2"));

var out = events.io().newOutputFile(events.location() + "/data/before-start.parquet");
var appender = new GenericAppenderFactory(schema).newAppender(out, FileFormat.PARQUET);
for (long i = 0; i < 3; i++) {
  appender.add(GenericRecord.create(schema).copy(Map.of("id", 100 + i, "kind", "old", "amount", i * 1.5)));
}
appender.close();
var file = DataFiles.builder(events.spec()).withInputFile(out.toInputFile()).
    withMetrics(appender.metrics()).withFormat(FileFormat.PARQUET).build();
events.newAppend().appendFile(file).set("kafka.connect.statistics-enabled", "true").commit();
System.out.println("created demo.events (3 rows, no statistics) and demo.events_by_kind (empty)");
/exit
