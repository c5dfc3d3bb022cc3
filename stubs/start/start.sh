#!/usr/bin/env bash
# The start: builds, then runs the app under Robolectric (Start.java) with the page's and the phone's lines on stdin.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.symeto.stubs.Start "$@"
