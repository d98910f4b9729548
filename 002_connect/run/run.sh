#!/usr/bin/env bash
# Runs the sink in a Kafka Connect standalone worker with a local KRaft broker, both from Maven
# Central, over a Hadoop catalog in run/work/warehouse; everything listens on 127.0.0.1 only.
set -euo pipefail
cd "$(dirname "$0")"
RUN=$PWD WORK=$PWD/work MVN=${MVN:-mvn}
export WAREHOUSE=file:$WORK/warehouse
rm -rf work plugins && mkdir -p work plugins/iceberg-sink
trap 'kill $(cat work/*.pid 2>/dev/null) 2>/dev/null || true' EXIT

echo "== plugin folder: the module's jar and its run-time dependencies"
$MVN -B -q -f ../pom.xml package dependency:copy-dependencies -Dmaven.test.skip=true \
  -DincludeScope=runtime -DoutputDirectory="$RUN/plugins/iceberg-sink"
cp ../target/iceberg-kafka-connect-statistics-*.jar plugins/iceberg-sink/
$MVN -B -q -f pom.xml dependency:build-classpath -Dmdep.outputFile="$WORK/kafka.cp"
KAFKA="java -Dlog4j2.configurationFile=$RUN/log4j2.properties -cp $(cat work/kafka.cp)"
PLUGIN_CP=$(ls plugins/iceberg-sink/*.jar | tr '\n' ':')

echo "== KRaft broker on 127.0.0.1:19092"
$KAFKA kafka.tools.StorageTool format -t "$($KAFKA kafka.tools.StorageTool random-uuid)" -c broker.properties
$KAFKA kafka.Kafka broker.properties > work/broker.log 2>&1 & echo $! > work/broker.pid
until (exec 3<>/dev/tcp/127.0.0.1/19092) 2>/dev/null; do sleep 1; done

echo "== tables"
jshell --class-path "$PLUGIN_CP" tables.jsh
sed "s#^iceberg.catalog.warehouse=.*#iceberg.catalog.warehouse=$WAREHOUSE#" iceberg-sink.properties > work/iceberg-sink.properties

echo "== Connect worker (REST on 127.0.0.1:18083, JMX on 127.0.0.1:19999)"
$KAFKA -Dcom.sun.management.jmxremote.port=19999 -Dcom.sun.management.jmxremote.host=127.0.0.1 \
  -Djava.rmi.server.hostname=127.0.0.1 -Dcom.sun.management.jmxremote.authenticate=false \
  -Dcom.sun.management.jmxremote.ssl=false \
  org.apache.kafka.connect.cli.ConnectStandalone worker.properties work/iceberg-sink.properties \
  > work/connect.log 2>&1 & echo $! > work/connect.pid
for i in $(seq 60); do curl -sf 127.0.0.1:18083/connectors/iceberg-sink/status | grep -q '"RUNNING"' && break; sleep 2; done
sleep 15

echo "== records to topic events"
$KAFKA org.apache.kafka.tools.ConsoleProducer --bootstrap-server 127.0.0.1:19092 --topic events < records.json
sleep 15
$KAFKA org.apache.kafka.tools.ConsoleProducer --bootstrap-server 127.0.0.1:19092 --topic events < records.json
sleep 15

echo "== staging cleanup: an orphan older than the age and a new one"
STATS=$WORK/warehouse/demo/events_by_kind/kafka-connect-staging/demo.events_by_kind/connect-iceberg-sink/stats
mkdir -p "$STATS" && touch -d '2 hours ago' "$STATS/old-orphan.puffin" && touch "$STATS/new-orphan.puffin"
sleep 10
ls "$STATS"

echo "== tables"
jshell --class-path "$PLUGIN_CP" inspect.jsh

echo "== statistics gauges"
$KAFKA org.apache.kafka.tools.JmxTool --one-time true --report-format properties \
  --jmx-url service:jmx:rmi:///jndi/rmi://127.0.0.1:19999/jmxrmi --object-name 'kafka.connect:*' \
  | grep statistics-tables || true

echo "== a config without iceberg.tables"
curl -s -X PUT -H 'Content-Type: application/json' --data @bad-config.json \
  127.0.0.1:18083/connector-plugins/IcebergSinkConnector/config/validate \
  | jq -c '{error_count, errors: [.configs[].value | select(.errors != []) | .errors[]]}'

echo "== connector log"
grep -E "IcebergSink|Coordinator|Statistics|Staging|ERROR" work/connect.log | grep -v DEBUG | tail -40
