#!/usr/bin/env bash
# Starts the program (standalone mode, com.cm55.gs.alone.AloneMain) on this machine: brings up
# Firebird, builds, and runs it in the data folder target/gsdata (the database gsdb.fdb is made
# there on first start; the folder must be writable by the Firebird server's user).
# Without a screen, run Xvfb first: Xvfb :99 & export DISPLAY=:99
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/firebird.sh
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p target/gsdata && chmod 777 target/gsdata
cd target/gsdata
exec java -cp ../classes:"$(cat ../cp.txt)" com.cm55.gs.alone.AloneMain "$@"
