#!/usr/bin/env bash
# Makes the self-signed certificate of the stand-in servers (stubs/) with the JDK's keytool: one
# key pair whose SAN list holds every stubbed host name, in <target>/stubs/server.p12 for the stub,
# and its certificate alone in <target>/stubs/truststore.p12 for the JVM that runs the app
# (surefire's -Djavax.net.ssl.trustStore). Called by Maven (generate-test-resources).
set -euo pipefail
out=$1/stubs
pass=changeit
[ -e "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/stub.crt"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.backend.example" \
  -ext "SAN=dns:api.themoviedb.org,dns:api.tmdb.org,dns:image.tmdb.org,dns:graphql.anilist.co,dns:api.backend.example" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass" -keypass "$pass"
keytool -exportcert -alias stubs -keystore "$out/server.p12" -storepass "$pass" -file "$out/stub.crt"
keytool -importcert -noprompt -alias stubs -file "$out/stub.crt" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$pass"
