#!/bin/bash
# Starts the stand-in server (StandInServer.java) in the background from the repository root:
# pid in target/standin.pid, output in target/standin.log, event pixels in target/pixel-events.log.
# Optional argument: the data directory (default stubs/server/data).
cd "$(dirname "$0")/../.." || exit 1
mkdir -p target
if [ -f target/standin.pid ] && kill -0 "$(cat target/standin.pid)" 2>/dev/null; then
    echo "stand-in server already running (pid $(cat target/standin.pid))"
    exit 0
fi
java stubs/server/StandInServer.java "${1:-stubs/server/data}" target/pixel-events.log stubs/server/server.p12 \
    > target/standin.log 2>&1 &
echo $! > target/standin.pid
for i in $(seq 1 120); do
    if (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
        echo "stand-in server up (pid $(cat target/standin.pid))"
        exit 0
    fi
    if ! kill -0 "$(cat target/standin.pid)" 2>/dev/null; then break; fi
    sleep 0.5
done
echo "stand-in server did not start; see target/standin.log" >&2
cat target/standin.log >&2
exit 1
