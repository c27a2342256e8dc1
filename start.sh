#!/usr/bin/env bash
# Starts the content server stand-in (stubs/ContentServer) and then the MIDlet in MicroEmulator's window,
# with the app descriptor target/M2Active.jad. Settings: CONTENT_PORT (8765), MULTIPLEXER_PORT (8766).
# Where there is no display it starts Xvfb on :99 (a screenshot: xwd -root -display :99 | convert xwd:- shot.png).
set -e
cd "$(dirname "$0")"
PORT=${CONTENT_PORT:-8765}
MUX=${MULTIPLEXER_PORT:-8766}
command -v mvn >/dev/null || { apt-get update -q && apt-get install -yq maven; }
mvn -q -B package -DskipTests -Dcontent.port="$PORT" -Dmultiplexer.port="$MUX"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
java -cp "$CP" ContentServer "$PORT" "$MUX" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
  command -v Xvfb >/dev/null || { apt-get update -q && apt-get install -yq xvfb; }
  Xvfb :99 -screen 0 800x600x24 & XVFB=$!
  trap 'kill $SERVER $XVFB 2>/dev/null' EXIT
  export DISPLAY=:99
  sleep 1
fi
mkdir -p target/home/.microemulator
sed "s|@FSROOT@|$PWD/stubs/files|" stubs/microemulator-config2.xml > target/home/.microemulator/config2.xml
java -cp "$CP" -Duser.home="$PWD/target/home" org.microemu.app.Main --resizableDevice 240 320 --propertiesjad target/M2Active.jad M2Active
