#!/bin/bash
# Starts the local stand-in Parse backend (see index.js): a private PostgreSQL
# cluster on 127.0.0.1:54329 and parse-server on http://127.0.0.1:1337/parse.
# Idempotent; run as root on Debian 12. State and logs live in /tmp/parse-stub.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
STATE=/tmp/parse-stub PGDATA=/tmp/parse-stub/pg PORT=54329 BIN=/usr/lib/postgresql/15/bin
export DATABASE_URI="postgres://parse:parse@127.0.0.1:$PORT/parse"
export PARSE_SERVER_LOGS_FOLDER="$STATE/logs"

apt_retry() { # waits out an apt/dpkg lock held by another process
  for _ in $(seq 60); do apt-get -qq -o DPkg::Lock::Timeout=300 "$@" && return 0; sleep 5; done; return 1
}
if [ ! -x "$BIN/initdb" ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt_retry update
  apt_retry install -y postgresql postgresql-15-postgis-3 >/dev/null
fi

cd /tmp
mkdir -p "$PGDATA" && chown postgres: "$STATE" "$PGDATA" && chmod 700 "$PGDATA"
pg() { runuser -u postgres -- "$@"; }
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  pg "$BIN/initdb" -D "$PGDATA" -U postgres -E UTF8 --auth-local=peer --auth-host=scram-sha-256 >/dev/null
  printf "listen_addresses = '127.0.0.1'\nport = %s\nunix_socket_directories = '%s'\n" "$PORT" "$PGDATA" >> "$PGDATA/postgresql.conf"
fi
pg "$BIN/pg_ctl" -D "$PGDATA" status >/dev/null || pg "$BIN/pg_ctl" -D "$PGDATA" -l "$STATE/postgres.log" -w start >/dev/null
sql() { pg "$BIN/psql" -h "$PGDATA" -p "$PORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(sql -d postgres -c "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" = 1 ] || sql -d postgres -c "CREATE ROLE parse LOGIN PASSWORD 'parse'"
[ "$(sql -d postgres -c "SELECT 1 FROM pg_database WHERE datname = 'parse'")" = 1 ] || sql -d postgres -c "CREATE DATABASE parse OWNER parse"
sql -d parse -c "SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis"

cd "$HERE"
if [ ! -d node_modules ]; then
  if [ -f package-lock.json ]; then npm ci --no-audit --no-fund; else npm install --no-audit --no-fund; fi
fi
healthy() { node -e "fetch('http://127.0.0.1:1337/parse/health').then(r => r.json())
  .then(j => process.exit(j.status === 'ok' ? 0 : 1), () => process.exit(1))"; }
if ! healthy; then
  nohup node index.js >> "$STATE/parse-server.log" 2>&1 &
  for _ in $(seq 90); do healthy && break; sleep 1; done
  healthy || { echo "parse-server did not come up; see $STATE/parse-server.log" >&2; exit 1; }
fi
echo "parse-server is up at http://127.0.0.1:1337/parse (db $DATABASE_URI, logs in $STATE)"
