#!/bin/sh
# Makes what the log server stand-in (logserver.LogServer) and a run need, in folder $1 (e.g. target/logserver):
# server.p12 (key and self-signed certificate for logs.example), truststore.p12 (that certificate),
# hosts (logs.example -> 127.0.0.1). Password: $2, default "changeit". Prints the JVM flags for a run.
set -e
dir=${1:?usage: setup.sh DIR [PASSWORD]}
pass=${2:-changeit}
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/logs.example.crt"
{
    keytool -genkeypair -alias logs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=logs.example \
        -ext SAN=dns:logs.example -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" &&
    keytool -exportcert -rfc -alias logs -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/logs.example.crt" &&
    keytool -importcert -noprompt -alias logs -file "$dir/logs.example.crt" -storetype PKCS12 \
        -keystore "$dir/truststore.p12" -storepass "$pass"
} >"$dir/keytool.log" 2>&1 || { cat "$dir/keytool.log" >&2; exit 1; }
printf '127.0.0.1 logs.example\n127.0.0.1 localhost\n' > "$dir/hosts"
abs=$(cd "$dir" && pwd)
echo "-Djdk.net.hosts.file=$abs/hosts -Djavax.net.ssl.trustStore=$abs/truststore.p12 -Djavax.net.ssl.trustStorePassword=$pass"
