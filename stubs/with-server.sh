#!/usr/bin/env bash
# Runs a command against the stand-in server (local runs and tests only):
#   bash stubs/with-server.sh mvn -B test
# Starts the server, runs the command from the project root, stops the server, and exits with the
# command's status. The command finds these in its environment:
#   STUB_HOSTS_FILE  (for -Djdk.net.hosts.file), STUB_TRUSTSTORE (for -Djavax.net.ssl.trustStore,
#   password in STUB_TRUSTSTORE_PASSWORD), STUB_CA_CERT (PEM, for curl --cacert).
set -uo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
if [ $# -eq 0 ]; then echo "usage: bash stubs/with-server.sh CMD [ARGS...]" >&2; exit 2; fi
bash "$here/server/start.sh" || exit 1
trap 'bash "$here/server/stop.sh"' EXIT
trap 'exit 130' INT TERM
export STUB_HOSTS_FILE="$here/hosts"
export STUB_TRUSTSTORE="$here/server/target/truststore.jks"
export STUB_TRUSTSTORE_PASSWORD=changeit
export STUB_CA_CERT="$here/server/target/server.crt"
cd "$here/.."
"$@"
status=$?
exit $status
