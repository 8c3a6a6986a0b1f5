#!/usr/bin/env bash
# Part of the stand-in servers (stubs/manager): makes, once per build, the certificate of the
# stand-in HTTPS server for the names in stubs/hosts, and a trust store that holds it, for the JVM.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/stubs
[[ -f $out/truststore.p12 ]] && exit 0
mkdir -p "$out"
names=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=login.example \
  -ext "SAN=$names" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
keytool -importcert -noprompt -alias server -file "$out/server.cer" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
