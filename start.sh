#!/usr/bin/env bash
# Starts the gateway stand-in on 127.0.0.1:${PORT:-8100} and the phone window with WebClient,
# whose HTTP goes through the stand-in (the JVM's proxy setting).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8100}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -DincludeScope=runtime
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" gateway.GatewayServer "$PORT" &
GATEWAY=$!
trap 'kill $GATEWAY' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dfile.encoding=UTF-8 -cp "$CP" org.microemu.app.Main WebClient
