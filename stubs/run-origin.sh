#!/usr/bin/env bash
# Starts the update origin stand-in: stubs/run-origin.sh <folder> [port]
# It offers runtime-<commit>.jar / bootstrap-<commit>.jar from <folder> on http://127.0.0.1:<port>/
# (port 0 or none: a free one, printed on start); the game then starts with -Dmodulo.origin=http://127.0.0.1:<port>.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
folder=${1:?usage: stubs/run-origin.sh <folder> [port]}
shift
if [ -z "${JAVA_HOME:-}" ]; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
fi
exec "$JAVA_HOME/bin/java" -cp "$root/stubs/target/stubs-0.13.0.jar:$root/stubs/target/lib/*" \
  dev.marrow.stubs.origin.UpdateOrigin "$folder" "$@"
