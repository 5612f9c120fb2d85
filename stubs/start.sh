#!/usr/bin/env bash
# Stand-in for the phone: builds the app, then starts one of its activities under Robolectric with the host
# stand-ins (nl.fenvalor.nfc.host.Start). Usage: bash stubs/start.sh [MainActivity|ProbeActivity|HardwareTestActivity]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  nl.fenvalor.nfc.host.Start "${1:-MainActivity}"
