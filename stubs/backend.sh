#!/usr/bin/env bash
# Starts the backend stand-in (stubs/backend.py) on 127.0.0.1:443 unless this checkout's is running.
# First makes, under target/backend, its self-signed certificate, a truststore holding it and a hosts
# file that maps the backend's names to 127.0.0.1; the JVM is pointed at both by its settings (pom.xml).
# The stand-in that it starts is recorded for every checkout in $record; it ends only that one, by id.
set -e
cd "$(dirname "$0")/.."
dir=$PWD/target/backend
record=/tmp/dorletec-backend-443.pid   # one port, so one record: "pid start-time checkout's-dir"
if [ ! -f "$dir/truststore.jks" ]; then
  fresh=1
  mkdir -p "$dir"
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=api.location-sdk.example \
    -addext "subjectAltName=DNS:api.location-sdk.example,DNS:api.locora-sdk.example" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias backend -file "$dir/cert.pem" -keystore "$dir/truststore.jks" \
    -storetype JKS -storepass changeit >/dev/null 2>&1
  echo "127.0.0.1 api.location-sdk.example api.locora-sdk.example" > "$dir/hosts"
fi
listening() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
started() { awk '$3 != "Z" { print $22 }' "/proc/$1/stat" 2>/dev/null; }   # none once it has ended
# The recorded process is still the stand-in that this script started when its start time matches.
if read -r pid since served < "$record" 2>/dev/null && [ "$(started "$pid")" = "$since" ]; then
  [ "$served" = "$dir" ] && [ -z "$fresh" ] && exit 0
  # It serves another checkout, or this one's old certificate: it can't serve this one.
  kill "$pid"
  for _ in $(seq 50); do [ -n "$(started "$pid")" ] && sleep 0.1; done
fi
if listening; then
  echo "port 443 is held by a process that stubs/backend.sh did not start; the backend stand-in needs it" >&2
  exit 1
fi
nohup python3 stubs/backend.py "$dir" >>"$dir/backend.log" 2>&1 &
echo "$! $(started $!) $dir" > "$record"
for _ in $(seq 50); do
  listening && exit 0
  sleep 0.1
done
echo "backend stand-in did not start; see $dir/backend.log" >&2
exit 1
