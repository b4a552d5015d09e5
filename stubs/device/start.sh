#!/usr/bin/env bash
# The start: brings up the backend stand-ins, builds the app and runs it on the device stand-in
# (Robolectric), which then reads commands from standard input (see Device.java).
set -euo pipefail
cd "$(dirname "$0")/../.."
bash stubs/server/start.sh >&2
build=${BUILD_DIR:-$PWD/target}
mvn -q -B process-classes -Dbuild.dir="$build" >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
	-cp "$build/classes:$(cat "$build/classpath.txt"):$build/aar/monitor/classes.jar:$build/aar/espresso-idling-resource/classes.jar" \
	device.Device
