#!/usr/bin/env bash
# The start: brings up the backend stand-ins, builds the app and runs it on the device stand-in
# (Robolectric), which then reads commands from standard input (see Device.java).
set -euo pipefail
cd "$(dirname "$0")/../.."
bash stubs/server/start.sh >&2
mvn -q -B process-classes >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
	-cp "target/classes:$(cat target/classpath.txt):target/aar/monitor/classes.jar:target/aar/espresso-idling-resource/classes.jar" \
	device.Device
