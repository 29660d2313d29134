#!/usr/bin/env bash
# Starts the stand-in game: stubs/run-game.sh <gameDir> [JVM options...]
# Puts the built mod jar into <gameDir>/mods (only when none is there yet, so an updated jar stays) and runs
# the launcher stand-in, which does Fabric Loader's part and then runs the stand-in game's console.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
game=${1:?usage: stubs/run-game.sh <gameDir> [JVM options...]}
shift
if [ -z "${JAVA_HOME:-}" ]; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
fi
mkdir -p "$game/mods"
if [ ! -f "$game/mods/modulo.jar" ]; then
  cp "$root"/bootstrap/target/modulo-*.jar "$game/mods/modulo.jar"
fi
exec "$JAVA_HOME/bin/java" "$@" -cp "$root/stubs/target/stubs-0.13.0.jar:$root/stubs/target/lib/*" \
  dev.marrow.stubs.launcher.GameLauncher "$game"
