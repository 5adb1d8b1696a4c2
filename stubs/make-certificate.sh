#!/usr/bin/env bash
# Stand-in certificate for the stand-in server (stubs/server): one key whose SAN names the https
# hosts of stubs/hosts, and a trust store holding its certificate, which the JVM trusts through
# -Djavax.net.ssl.trustStore (pom.xml). Made once into the build folder given as $1.
set -eu
out=$1
[ -f "$out/stub-truststore.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -noprompt -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.example" -ext "SAN=dns:api.example,dns:cdn.example" \
  -storetype PKCS12 -keystore "$out/stub-keystore.p12" -storepass changeit -keypass changeit
keytool -exportcert -noprompt -alias stand-in -keystore "$out/stub-keystore.p12" -storepass changeit \
  -file "$out/stub.cer"
keytool -importcert -noprompt -alias stand-in -file "$out/stub.cer" \
  -storetype PKCS12 -keystore "$out/stub-truststore.p12" -storepass changeit
