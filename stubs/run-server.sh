#!/usr/bin/env bash
# Starts the modulo server stand-in (a proxy and its game server on one address, modulo:proxy and modulo:server):
#   stubs/run-server.sh [contentDir] [port] [options...]
# contentDir defaults to stubs/server/target/content (the plain files of stubs/server/content plus the built
# example slice). It listens on 127.0.0.1 (port 0 or none: a free one, printed on start). Options:
#   --status modulo|plain|revision=<n>   what the status ping answers (default modulo: StatusSentinel.CURRENT)
#   --corrupt                            every blob chunk goes out with a flipped first byte
#   --drop-after-chunks <n>              the first connection that passes n blob chunks is dropped
#   --slow <ms>                          blob chunks are read one after another, <ms> apart (to watch a download)
#   --finish-early                       configuration's finish goes out with the last modulo challenge, not after it
#   --vanilla                            no modulo authority: configuration finishes at once
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
content=$root/stubs/server/target/content
if [ $# -gt 0 ] && [ "${1#--}" = "$1" ] && ! [[ "$1" =~ ^[0-9]+$ ]]; then
  content=$1
  shift
fi
if [ -z "${JAVA_HOME:-}" ]; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
fi
exec "$JAVA_HOME/bin/java" -cp "$root/stubs/server/target/server-0.13.0.jar:$root/stubs/server/target/lib/*" \
  dev.marrow.stubs.server.ModuloServerKt "$content" "$@"
