#!/usr/bin/env bash
# The start command: builds what is needed, then runs MainActivity under Robolectric, its host,
# reading typed commands from standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" club.calvavel.stubs.host.Start
