#!/usr/bin/env bash
# Builds, then starts the example host in run/; the player's input lines come on standard input.
set -e
cd "$(dirname "$0")"
mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
mkdir -p run
cd run
exec java -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory -cp "../target/classes:$(cat ../target/classpath.txt)" com.welrolin.example.HostExample "$@"
