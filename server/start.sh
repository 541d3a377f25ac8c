#!/usr/bin/env bash
# Starts the upload server on this machine, both parts on loopback: a PostgreSQL cluster of its
# own (port 54329, data in /tmp/trailoffroad-pg) and Parse Server (http://127.0.0.1:1337/parse).
# Returns once /parse/health answers. Run as root after `npm ci` in this folder.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
pgbin=/usr/lib/postgresql/15/bin
pgdata=/tmp/trailoffroad-pg
pgport=54329
health=http://127.0.0.1:1337/parse/health

if [ ! -f "$pgdata/PG_VERSION" ]; then
    mkdir -p "$pgdata"
    chown postgres "$pgdata"
    su postgres -c "$pgbin/initdb -D $pgdata -A trust -U postgres" > /dev/null
fi
if ! su postgres -c "$pgbin/pg_ctl -D $pgdata status" > /dev/null 2>&1; then
    su postgres -c "$pgbin/pg_ctl -D $pgdata -w -l $pgdata/server.log \
        -o '-p $pgport -k /tmp -c listen_addresses=127.0.0.1' start" > /dev/null
fi
if ! su postgres -c "psql -h 127.0.0.1 -p $pgport -Atc \"select datname from pg_database\"" | grep -qx parse; then
    su postgres -c "createdb -h 127.0.0.1 -p $pgport parse"
fi

if ! curl -sf "$health" > /dev/null; then
    cd "$here"
    nohup node_modules/.bin/parse-server config.json > /tmp/trailoffroad-parse.log 2>&1 &
    for _ in $(seq 60); do
        curl -sf "$health" > /dev/null && break
        sleep 1
    done
fi
curl -sf "$health"
echo
