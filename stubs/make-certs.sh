#!/usr/bin/env bash
# Makes the stand-in's self-signed TLS certificate (stubs/server.py) for the four host names in
# stubs/hosts, and the trust store the test JVM reads (surefire argLine in pom.xml):
#   certs/server.p12     key + certificate (keytool)
#   certs/server.pem     the same as PEM, which server.py loads
#   certs/truststore.jks the certificate alone, password changeit
# Run by Maven in generate-test-resources; certs/ is not committed.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p certs
rm -f certs/server.p12 certs/server.pem certs/server.crt certs/truststore.jks
PW=changeit
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=angler-hub.example" \
  -ext "SAN=dns:angler-hub.example,dns:messenger.example,dns:reelhub.example,dns:service.example" \
  -ext "BC:c=ca:false" \
  -storetype PKCS12 -keystore certs/server.p12 -storepass "$PW" -keypass "$PW"
openssl pkcs12 -in certs/server.p12 -passin "pass:$PW" -nodes -out certs/server.pem
keytool -exportcert -rfc -alias standin -keystore certs/server.p12 -storepass "$PW" -file certs/server.crt
keytool -importcert -noprompt -alias standin -file certs/server.crt \
  -storetype JKS -keystore certs/truststore.jks -storepass "$PW"
echo "stand-in certificates written to $(pwd)/certs"
