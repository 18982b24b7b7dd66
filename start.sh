#!/usr/bin/env bash
# Starts the app under Robolectric as a device would (see README), with the stand-in server up.
cd "$(dirname "$0")"
bash stubs/server/start.sh || exit 1
mvn -B --no-transfer-progress test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
rc=$?
bash stubs/server/stop.sh
exit $rc
