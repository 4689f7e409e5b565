#!/usr/bin/env bash
# Starts (start) or stops (stop) the attendance server stand-in on 127.0.0.1:443. Its certificate,
# trust store, hosts file, a working copy of data.txt, the photos it receives and its log live in
# stubs/server/work; the app reaches it through the JVM settings in stubs/server/work/jvm.args.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=$here/work
pass=changeit
case "$1" in
start)
  mkdir -p "$dir"
  if [ ! -f "$dir/server.p12" ]; then
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 365 -dname CN=portal.example \
      -ext SAN=dns:portal.example,dns:play.google.com -keystore "$dir/server.p12" -storetype PKCS12 \
      -storepass $pass -keypass $pass >/dev/null 2>&1
    keytool -exportcert -alias server -keystore "$dir/server.p12" -storepass $pass -file "$dir/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias server -file "$dir/server.crt" -keystore "$dir/trust.p12" \
      -storetype PKCS12 -storepass $pass >/dev/null 2>&1
  fi
  printf '127.0.0.1 portal.example\n127.0.0.1 play.google.com\n' > "$dir/hosts"
  cp "$here/data.txt" "$dir/data.txt"
  echo "-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/trust.p12 -Djavax.net.ssl.trustStorePassword=$pass -Dstub.dir=$dir" > "$dir/jvm.args"
  java "$here/AttendServer.java" "$dir/data.txt" "$dir" "$dir/server.p12" $pass > "$dir/server.log" 2>&1 &
  echo $! > "$dir/server.pid"
  for i in $(seq 1 60); do
    grep -q "stand-in on" "$dir/server.log" && exit 0
    kill -0 "$(cat "$dir/server.pid")" 2>/dev/null || break
    sleep 0.5
  done
  cat "$dir/server.log"; exit 1 ;;
stop)
  [ -f "$dir/server.pid" ] && kill "$(cat "$dir/server.pid")" 2>/dev/null; rm -f "$dir/server.pid" ;;
*)
  echo "usage: $0 start|stop"; exit 2 ;;
esac
