#!/usr/bin/env bash
# Makes the certificate of the HTTPS stand-ins (StandInHttps) for the host names they answer, and
# the trust store that the test JVM is given, so the app reaches them over its unchanged https URLs.
set -euo pipefail
cd "$(dirname "$0")/../../target"
[ -f stand-in-trust.p12 ] && exit 0
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext SAN=dns:api.nrop.no,dns:selfserviceapi.telco.example,dns:id.telco.example \
  -keystore stand-in.p12 -storetype PKCS12 -storepass stand-in
keytool -exportcert -alias stand-in -keystore stand-in.p12 -storepass stand-in -file stand-in.cer
keytool -importcert -noprompt -alias stand-in -file stand-in.cer \
  -keystore stand-in-trust.p12 -storetype PKCS12 -storepass stand-in
