#!/usr/bin/env bash
# Compiles the stand-in server (stubs/server) and makes what the network settings need:
# its TLS key and certificate (keytool, nothing committed), the truststore the app's JVM uses
# and the hosts file that points the app's server names at this machine (address $1, default 127.0.0.1).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/server"
mkdir -p "$t/server"
javac -nowarn -encoding UTF-8 -d "$t/server" $(find stubs/server/src -name '*.java')
echo "${1:-127.0.0.1} localhost api.service.example cms.service.example backend.example" > "$t/hosts"
if [ ! -f "$t/truststore.p12" ]; then
    rm -f "$t/server.p12" "$t/server.crt"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -dname CN=api.service.example \
        -ext SAN=dns:api.service.example,dns:cms.service.example,dns:backend.example \
        -validity 3650 -storetype PKCS12 -keystore "$t/server.p12" -storepass changeit -keypass changeit
    keytool -exportcert -alias server -keystore "$t/server.p12" -storepass changeit -file "$t/server.crt"
    keytool -importcert -noprompt -alias server -file "$t/server.crt" -storetype PKCS12 \
        -keystore "$t/truststore.p12" -storepass changeit
fi
