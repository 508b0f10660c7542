#!/usr/bin/env bash
# Starts CyriNix the way its users do, on its host here (Robolectric): builds if needed, then runs
# start/StartCyriNix.kt, which starts the stand-in servers, launches MainActivity, writes a
# screenshot of the first screen and prints the texts on it. As root (the stubs bind port 443).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
log=target/start.log
if ! mvn -B test -Dtest=StartCyriNix -Dsurefire.failIfNoSpecifiedTests=false >"$log" 2>&1; then
  tail -n 40 "$log"
  exit 1
fi
sed -n '/^CyriNix started/,/^\[INFO\] Tests run/p' "$log" | grep -v '^\[INFO\]'
