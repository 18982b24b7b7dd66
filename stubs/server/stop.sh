#!/bin/bash
# Stops the stand-in server started by start.sh (pid in target/standin.pid).
cd "$(dirname "$0")/../.." || exit 1
if [ -f target/standin.pid ]; then
    kill "$(cat target/standin.pid)" 2>/dev/null
    rm -f target/standin.pid
fi
