#!/usr/bin/env bash
# Build step (pom.xml, generate-test-resources): the TLS key of the server stand-ins
# (stubs/java/standin), made once per build directory, for 127.0.0.1, ::1 and localhost.
#   $1/standin/server.p12      the stand-ins' key (system property standin.keyStore)
#   $1/standin/truststore.p12  its certificate, the runs' javax.net.ssl.trustStore
#   $1/test-classes/com/dropbox/core/trusted-certs.raw
#                              the Dropbox SDK pins its own list of certificates (read from this
#                              class path resource); on the test class path it is the stand-ins'.
set -euo pipefail
t=$1
keytool=$2/bin/keytool
d=$t/standin
pass=standin
mkdir -p "$d"
if [ ! -f "$d/server.p12" ]; then
  rm -f "$d/truststore.p12" "$d/standin.cer" "$t/test-classes/com/dropbox/core/trusted-certs.raw"
  "$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=127.0.0.1" \
    -ext "SAN=ip:127.0.0.1,ip:::1,dns:localhost" -keystore "$d/server.p12" -storetype PKCS12 \
    -storepass $pass -keypass $pass 2>/dev/null
fi
if [ ! -f "$d/standin.cer" ]; then
  "$keytool" -exportcert -alias standin -keystore "$d/server.p12" -storepass $pass -file "$d/standin.cer" 2>/dev/null
fi
if [ ! -f "$d/truststore.p12" ]; then
  "$keytool" -importcert -noprompt -alias standin -file "$d/standin.cer" -keystore "$d/truststore.p12" \
    -storetype PKCS12 -storepass $pass 2>/dev/null
fi
raw=$t/test-classes/com/dropbox/core/trusted-certs.raw
if [ ! -f "$raw" ]; then
  # the SDK's format: each certificate as a 2-byte big-endian length and its DER bytes, then 0
  mkdir -p "$(dirname "$raw")"
  n=$(stat -c %s "$d/standin.cer")
  { printf "\\$(printf %03o $((n >> 8)))\\$(printf %03o $((n & 255)))"; cat "$d/standin.cer"; printf '\0\0'; } > "$raw"
fi
