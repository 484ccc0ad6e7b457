#!/usr/bin/env bash
# Builds the library, puts the stand-in printer (stubs/EcfStandIn.java) behind a pseudo-terminal
# with socat, runs example/Example.java against it and stops socat afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
work=$(mktemp -d)
socat pty,raw,echo=0,link="$work/ecf" EXEC:"java stubs/EcfStandIn.java --packet 512" 2>"$work/ecf.log" &
socat_pid=$!
trap 'kill $socat_pid 2>/dev/null || true; rm -rf "$work"' EXIT
for _ in $(seq 50); do [ -e "$work/ecf" ] && break; sleep 0.1; done
head -c 2500 /dev/urandom >"$work/upload.bin"
cp="target/classes:$(cat target/classpath.txt)"
javac -d "$work" -cp "$cp" example/Example.java
java -Dgnu.io.rxtx.SerialPorts="$work/ecf" -cp "$work:$cp" \
	Example "$work/ecf" "$work/upload.bin" "$work/download.bin"
