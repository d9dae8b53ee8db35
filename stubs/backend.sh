#!/bin/bash
# Local stand-in for the hosted Parse service (which no longer exists): starts/stops
# PostgreSQL+PostGIS and parse-server (stubs/parse-server/index.js) at
# http://127.0.0.1:1337/parse.
#   stubs/backend.sh start      start both (fresh, empty database on every start)
#   stubs/backend.sh stop       stop both
#   stubs/backend.sh run CMD..  start, run CMD, stop; exits with CMD's status
# Needs (Debian 12, as root): apt-get install -y postgresql postgresql-15-postgis-3; node + npm.
# Everything runtime lives in stubs/parse-server/data/ (git-ignored): pg/ (cluster), files/,
# logs/, mails.log (one JSON line per mail), postgres.log, server.log, server.pid.
# KEEP_DB=1 keeps the previous database instead of recreating it.
set -euo pipefail

SERVER_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")/parse-server" && pwd)"
DATA="$SERVER_DIR/data"
PGDATA="$DATA/pg"
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=5433
DB=protest
URL=http://127.0.0.1:1337/parse
PIDFILE="$DATA/server.pid"

pg() { runuser -u postgres -- "$PGBIN/$1" "${@:2}"; }
sql() { PGOPTIONS="-c client_min_messages=warning" "$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qAt "$@"; }

start() {
  mkdir -p "$DATA"
  if [ -s "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    echo "backend already running (parse-server pid $(cat "$PIDFILE")); left as it is"; return
  fi
  if [ ! -s "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA" && chown postgres:postgres "$PGDATA" && chmod 700 "$PGDATA"
    pg initdb -D "$PGDATA" -U postgres --auth=trust -E UTF8 >/dev/null
    printf "listen_addresses = '127.0.0.1'\nport = %s\nunix_socket_directories = ''\n" \
      "$PGPORT" >>"$PGDATA/postgresql.conf"
  fi
  touch "$DATA/postgres.log" && chown postgres "$DATA/postgres.log"
  pg pg_ctl -D "$PGDATA" status >/dev/null ||
    pg pg_ctl -D "$PGDATA" -l "$DATA/postgres.log" -w -t 60 start >/dev/null
  if [ "${KEEP_DB:-}" != 1 ]; then
    sql -d postgres -c "DROP DATABASE IF EXISTS $DB WITH (FORCE)"
    rm -rf "$DATA/files" "$DATA/mails.log"
  fi
  sql -d postgres -c "DO \$\$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname='parse')
    THEN CREATE ROLE parse LOGIN PASSWORD 'parse'; END IF; END\$\$"
  [ -n "$(sql -d postgres -c "SELECT 1 FROM pg_database WHERE datname='$DB'")" ] ||
    sql -d postgres -c "CREATE DATABASE $DB OWNER parse"
  sql -d "$DB" -c "CREATE EXTENSION IF NOT EXISTS postgis"

  [ -d "$SERVER_DIR/node_modules" ] || (cd "$SERVER_DIR" && npm ci --no-audit --no-fund)
  (cd "$SERVER_DIR" && exec node index.js) >"$DATA/server.log" 2>&1 &
  echo $! >"$PIDFILE"
  for _ in $(seq 120); do
    if curl -fs "$URL/health" 2>/dev/null | grep -q '"ok"'; then
      echo "backend up: $URL (postgres 127.0.0.1:$PGPORT, mails in $DATA/mails.log)"; return
    fi
    kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break
    sleep 0.5
  done
  echo "parse-server did not come up; see $DATA/server.log:" >&2
  tail -n 30 "$DATA/server.log" >&2
  stop; return 1
}

stop() {
  if [ -s "$PIDFILE" ]; then
    local pid; pid="$(cat "$PIDFILE")"
    if kill "$pid" 2>/dev/null; then
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
      kill -9 "$pid" 2>/dev/null || true
    fi
    rm -f "$PIDFILE"
  fi
  if [ -s "$PGDATA/PG_VERSION" ] && pg pg_ctl -D "$PGDATA" status >/dev/null; then
    pg pg_ctl -D "$PGDATA" -m fast -w stop >/dev/null
  fi
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run)
    shift; [ $# -gt 0 ] || { echo "usage: $0 run CMD [ARGS...]" >&2; exit 2; }
    trap stop EXIT
    start
    rc=0; "$@" || rc=$?
    exit "$rc" ;;
  *) echo "usage: $0 start | stop | run CMD [ARGS...]" >&2; exit 2 ;;
esac
