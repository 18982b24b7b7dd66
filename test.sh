#!/usr/bin/env bash
# Builds the app and runs its tests with the stand-in server (stubs/server) up.
cd "$(dirname "$0")"
bash stubs/server/start.sh || exit 1
mvn -B --no-transfer-progress test "$@"
rc=$?
bash stubs/server/stop.sh
exit $rc
