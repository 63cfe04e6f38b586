#!/usr/bin/env bash
# Starts Keycloak 24.0.5 with the three providers on http://localhost:8080, a Kafka broker on
# localhost:9092 and the ESIA stand-in (stubs/esia) on https://localhost:8443. Ctrl-C stops them all.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target/run
KC=$T/keycloak-24.0.5
mkdir -p "$T/kafka" "$T/esia"

mvn -B -q package -DskipTests
if [ ! -d "$KC" ]; then
  mvn -B -q -N dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:24.0.5:zip -DoutputDirectory="$T"
  unzip -q "$T/keycloak-quarkus-dist-24.0.5.zip" -d "$T"
fi
mvn -B -q -N dependency:copy -Dartifact=org.apache.kafka:kafka-clients:3.7.2 -DoutputDirectory="$KC/providers"
cp 00*/target/*.jar "$KC/providers/"

# Kafka broker, KRaft mode, from Maven Central's jars
cat > "$T/kafka/pom.xml" <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>run</groupId><artifactId>kafka</artifactId><version>1</version>
<dependencies><dependency><groupId>org.apache.kafka</groupId><artifactId>kafka_2.13</artifactId><version>3.7.2</version></dependency></dependencies></project>
POM
mvn -B -q -f "$T/kafka/pom.xml" dependency:build-classpath -Dmdep.outputFile=cp.txt
KAFKA_CP=$(cat "$T/kafka/cp.txt")
cat > "$T/kafka/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
controller.listener.names=CONTROLLER
log.dirs=$T/kafka/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
PROPS
if [ ! -d "$T/kafka/data" ]; then
  java -cp "$KAFKA_CP" kafka.tools.StorageTool format -c "$T/kafka/server.properties" \
    -t "$(java -cp "$KAFKA_CP" kafka.tools.StorageTool random-uuid)"
fi

# Self-signed certificate for localhost: the stand-in serves with it, Keycloak trusts it
if [ ! -f "$T/esia/esia.p12" ]; then
  keytool -genkeypair -alias esia -keyalg RSA -validity 3650 -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$T/esia/esia.p12" -storepass changeit
  keytool -exportcert -rfc -alias esia -keystore "$T/esia/esia.p12" -storepass changeit -file "$T/esia/esia.pem"
fi
mvn -B -q -f stubs/esia/pom.xml dependency:build-classpath -Dmdep.outputFile="$T/esia/cp.txt"

trap 'kill $(jobs -p) 2>/dev/null; wait' EXIT
java -cp "$KAFKA_CP" kafka.Kafka "$T/kafka/server.properties" > "$T/kafka/kafka.log" 2>&1 &
java -cp "$(cat "$T/esia/cp.txt")" stubs/esia/EsiaStub.java stubs/esia/persons.json "$T/esia/esia.p12" changeit &
KEYCLOAK_ADMIN=${KEYCLOAK_ADMIN:-admin} KEYCLOAK_ADMIN_PASSWORD=${KEYCLOAK_ADMIN_PASSWORD:-admin} \
  "$KC/bin/kc.sh" start-dev --http-port=8080 --truststore-paths="$T/esia/esia.pem" \
  --spi-events-listener-kafka-bootstrap-servers=localhost:9092 &
wait
