#!/bin/sh
# Builds the mod and starts the stand-in host's console with it loaded; arguments go to the host:
# ./start.sh [--gameDir DIR] [--world NAME] [--username NAME] [--multiplayer]
set -e
root=$(cd "$(dirname "$0")" && pwd)
mvn -q -B -Dstyle.color=never -f "$root/pom.xml" -DskipTests compile dependency:build-classpath -Dmdep.outputFile="$root/target/classpath.txt" >&2
exec java -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" net.fabricmc.loader.impl.launch.HostLauncher "$@"
