#!/usr/bin/env bash
# Runs a command while the local stand-in server (stubs/StandInServer.java) is up: makes the test
# episode and the server's TLS keys on first use, starts the server, runs the command, stops the
# server. STUB_NEWEST and STUB_OLDEST set the versions that the update check compares with.
set -u
cd "$(dirname "$0")/.."
dir=target/stub
mkdir -p "$dir"
[ -f "$dir/media/1/master.m3u8" ] || bash stubs/make-media.sh "$dir/media/1" "Episode 1" || exit 1
if [ ! -f "$dir/truststore.jks" ]; then
  keytool -genkeypair -noprompt -keystore "$dir/server.jks" -storepass changeit -keypass changeit -alias server \
    -keyalg RSA -dname CN=app.example -ext SAN=dns:app.example -validity 3650 &&
  keytool -exportcert -rfc -keystore "$dir/server.jks" -storepass changeit -alias server -file "$dir/server.crt" &&
  keytool -importcert -noprompt -keystore "$dir/truststore.jks" -storepass changeit -alias server -file "$dir/server.crt" || exit 1
fi
java stubs/StandInServer.java "$dir/media" "${STUB_NEWEST:-0.4}" "${STUB_OLDEST:-0.2}" "$dir/server.jks" > "$dir/server.log" 2>&1 &
pid=$!
for _ in $(seq 100); do grep -q "server up" "$dir/server.log" && break; sleep 0.2; done
"$@"
rc=$?
kill "$pid"
exit $rc
