#!/usr/bin/env bash
# Starts the attendance server stand-in, then runs the app as Android starts it, under
# Robolectric (stubs/host/AppHost.java): each screen that opens is printed with its visible texts
# and the last one is saved as target/screen.png. The server is stopped at the end.
set -e
cd "$(dirname "$0")"
stubs/server/run.sh start
trap 'stubs/server/run.sh stop' EXIT
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dapp.jvm="$(cat stubs/server/work/jvm.args)"
