#!/usr/bin/env bash
# Starts the backend stand-in (stubs/backend.py) on 127.0.0.1:443 unless this checkout's is running.
# First makes, under target/backend, its self-signed certificate, a truststore holding it and a hosts
# file that maps the backend's names to 127.0.0.1; the JVM is pointed at both by its settings (pom.xml).
set -e
cd "$(dirname "$0")/.."
dir=$PWD/target/backend
if [ ! -f "$dir/truststore.jks" ]; then
  pkill -f "stubs/backend.py $dir" || true
  mkdir -p "$dir"
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=api.location-sdk.example \
    -addext "subjectAltName=DNS:api.location-sdk.example,DNS:api.locora-sdk.example" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias backend -file "$dir/cert.pem" -keystore "$dir/truststore.jks" \
    -storetype JKS -storepass changeit >/dev/null 2>&1
  echo "127.0.0.1 api.location-sdk.example api.locora-sdk.example" > "$dir/hosts"
fi
pgrep -f "stubs/backend.py $dir" >/dev/null && exit 0
# Another checkout's stand-in holds the port: it can't serve this one's certificate.
pkill -f stubs/backend.py && sleep 1 || true
nohup python3 stubs/backend.py "$dir" >>"$dir/backend.log" 2>&1 &
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0
  sleep 0.1
done
echo "backend stand-in did not start; see $dir/backend.log" >&2
exit 1
