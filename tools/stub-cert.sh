#!/bin/bash
# A self-signed certificate for localhost: the backend stand-in serves it, the test JVM trusts it.
set -euo pipefail
cd "$1/target"
[ -f stub-truststore.p12 ] && exit 0
rm -f stub-keystore.p12 stub.crt
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -keystore stub-keystore.p12 -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias localhost -keystore stub-keystore.p12 -storepass changeit -file stub.crt
keytool -importcert -alias localhost -file stub.crt -keystore stub-truststore.p12 -storetype PKCS12 -storepass changeit -noprompt
