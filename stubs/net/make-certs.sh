#!/bin/sh
# Regenerates the backend stand-in's TLS material (password changeit for both stores):
#   server.p12     self-signed key pair, alias "server", SANs for every host the app calls
#   truststore.p12 trusts that certificate (-Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=changeit)
set -e
cd "$(dirname "$0")"
rm -f server.p12 truststore.p12 server.crt
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=develop.example \
  -ext SAN=dns:develop.example,dns:server.example,dns:forlog-server.example,dns:backend.example,dns:services.example,dns:sync.example,dns:sync-server.example,dns:api.example,dns:localhost,ip:127.0.0.1 \
  -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore server.p12 -storetype PKCS12 -storepass changeit -rfc -file server.crt
keytool -importcert -noprompt -alias server -file server.crt \
  -keystore truststore.p12 -storetype PKCS12 -storepass changeit
rm -f server.crt
