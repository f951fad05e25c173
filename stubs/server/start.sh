#!/usr/bin/env bash
# Starts the stand-in server for the app's hosts (local runs and tests only) on 127.0.0.1:443.
# Builds it when needed, makes a self-signed certificate for every name in ../hosts (except
# localhost) under target/, and waits until the port accepts connections. Restarts a running one.
# Made under target/: server.p12 (key, password changeit), server.crt (PEM certificate, for curl
# --cacert), truststore.jks (password changeit, for -Djavax.net.ssl.trustStore), server.log, server.pid.
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")"
HOSTS_FILE=../hosts
PASS=changeit
# STUB_ADDR (default 127.0.0.1) lets several checkouts run their own server at once; with it set,
# target/hosts maps the names to that address (pass it to Maven as -Dstub.hosts=...).
ADDR=${STUB_ADDR:-127.0.0.1}

if [ -f target/server.pid ]; then bash ./stop.sh; fi

# Build when never built, or when a source file or the pom changed since.
if [ ! -d target/classes ] || [ ! -f target/classpath.txt ] \
   || [ -n "$(find pom.xml src -newer target/classpath.txt -print -quit)" ]; then
  echo "building stand-in server..."
  out=$(mvn -q -B -Dstyle.color=never package 2>&1) || { echo "$out" >&2; exit 1; }
  touch target/classpath.txt
fi

# Key pair and trust store, remade when the hosts file changes.
if [ ! -f target/server.p12 ] || [ ! -f target/truststore.jks ] || [ "$HOSTS_FILE" -nt target/server.p12 ]; then
  names=$(grep -v '^\s*#' "$HOSTS_FILE" | awk '{for (i = 2; i <= NF; i++) print $i}' | grep -vx localhost | sort -u)
  san=$(printf 'dns:%s,' $names); san=${san%,}
  rm -f target/server.p12 target/server.crt target/truststore.jks
  keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.example, O=stand-in server" -ext "SAN=$san" \
    -keystore target/server.p12 -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" 2>/dev/null
  keytool -exportcert -rfc -alias stub -keystore target/server.p12 -storetype PKCS12 \
    -storepass "$PASS" -file target/server.crt 2>/dev/null
  keytool -importcert -noprompt -alias stub -file target/server.crt \
    -keystore target/truststore.jks -storetype JKS -storepass "$PASS" 2>/dev/null
fi

sed "s/^127\.0\.0\.1 /$ADDR /" "$HOSTS_FILE" > target/hosts
java -cp "target/classes:$(cat target/classpath.txt)" -Dstub.bind="$ADDR" \
  -Dstub.keystore=target/server.p12 -Dstub.keystorePassword="$PASS" \
  stub.MainKt > target/server.log 2>&1 &
pid=$!
echo "$pid" > target/server.pid

for _ in $(seq 1 60); do
  if ! kill -0 "$pid" 2>/dev/null; then
    echo "stand-in server exited; see $(pwd)/target/server.log:" >&2
    tail -20 target/server.log >&2
    rm -f target/server.pid
    exit 1
  fi
  # Ready once it says so (so a port held by someone else doesn't count) and 443 takes a connection.
  if grep -q 'stand-in server ready' target/server.log && (exec 3<>/dev/tcp/$ADDR/443) 2>/dev/null; then
    echo "stand-in server up (pid $pid), log: $(pwd)/target/server.log"
    exit 0
  fi
  sleep 0.5
done
echo "stand-in server did not open $ADDR:443 within 30 s; see $(pwd)/target/server.log" >&2
bash ./stop.sh
exit 1
