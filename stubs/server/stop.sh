#!/usr/bin/env bash
# Stops the stand-in server (local runs and tests only) started by start.sh, by its saved pid.
set -uo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")"
[ -f target/server.pid ] || exit 0
pid=$(cat target/server.pid)
if kill -0 "$pid" 2>/dev/null; then
  kill "$pid"
  for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  if kill -0 "$pid" 2>/dev/null; then kill -9 "$pid"; fi
fi
rm -f target/server.pid
