#!/bin/sh
# Starts the console (see README.md): builds the app and its tests, then runs StageConsole under
# Robolectric, reading one command a line from standard input.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.alroria.stage_connect.StageConsole
