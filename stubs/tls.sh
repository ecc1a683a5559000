#!/usr/bin/env bash
# Stand-in TLS: makes one self-signed certificate for every HTTPS stand-in in stubs/ (SAS panel,
# cloud) and a trust store holding it, which the tests and the start trust by a setting
# (javax.net.ssl.trustStore in pom.xml's surefire argLine). Output goes to target/stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stand-in" \
  -keyout "$out/stub.key" -out "$out/stub.crt" \
  -addext "subjectAltName=IP:127.0.0.1,DNS:localhost,DNS:firestore.googleapis.com,DNS:identitytoolkit.googleapis.com,DNS:securetoken.googleapis.com" 2>/dev/null
keytool -importcert -noprompt -alias stand-in -file "$out/stub.crt" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
