#!/usr/bin/env bash
# Stand-in for the OAuth 2.0 authorization server (an identity provider), which can't be had here.
# Starts the standalone server of no.nav.security:mock-oauth2-server (from Maven Central) in the
# background, over https on localhost, with interactive login off, so that its authorize endpoint
# redirects at once with a code. Its certificate, for localhost, is made here with keytool.
# Setting: OAUTH_SERVER_PORT (default 8443). Writes to stubs/target/: truststore.p12 (password
# changeit), the trust store that a client uses, and oauth-server.pid; stop it with
#   kill $(cat stubs/target/oauth-server.pid)
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"
out="$dir/target"
port="${OAUTH_SERVER_PORT:-8443}"
mkdir -p "$out"
rm -f "$out/server.p12" "$out/truststore.p12"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 30 -dname CN=localhost \
  -ext SAN=dns:localhost -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
keytool -exportcert -rfc -alias localhost -keystore "$out/server.p12" -storepass changeit -file "$out/server.pem" 2> /dev/null
keytool -importcert -noprompt -alias localhost -file "$out/server.pem" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit 2> /dev/null
mvn -B -q -f "$dir/pom.xml" dependency:build-classpath -Dmdep.outputFile="$out/classpath.txt"

JSON_CONFIG='{"interactiveLogin": false, "httpServer": {"type": "NettyWrapper", "ssl": {
  "keyPassword": "changeit", "keystoreFile": "'"$out/server.p12"'", "keystoreType": "PKCS12",
  "keystorePassword": "changeit"}}}' SERVER_HOSTNAME=localhost SERVER_PORT="$port" \
  nohup java -cp "$(cat "$out/classpath.txt")" no.nav.security.mock.oauth2.StandaloneMockOAuth2ServerKt \
  > "$out/oauth-server.log" 2>&1 &
echo $! > "$out/oauth-server.pid"

for _ in $(seq 60); do
  if curl -sf --cacert "$out/server.pem" "https://localhost:$port/default/.well-known/openid-configuration" > /dev/null; then
    echo "OAuth server stand-in at https://localhost:$port/default (pid $(cat "$out/oauth-server.pid"))"
    echo "trust store: $out/truststore.p12 (password changeit)"
    exit 0
  fi
  sleep 1
done
echo "The OAuth server stand-in did not start; its log:" >&2
cat "$out/oauth-server.log" >&2
exit 1
