#!/usr/bin/env bash
# Starts the stand-in backend of the app on this machine and leaves it running:
#   - PostgreSQL 15 (installed with apt if absent), with role and database "happystudio"
#   - parse-server on http://127.0.0.1:1337/parse (parse.js), seeded by seed.js when empty
#   - the CDN and mailing-list stand-ins on http://127.0.0.1:1338 (cdn.js)
# Running it again while they are up only checks them. `start.sh stop` stops the two Node
# servers (PostgreSQL stays up). Logs, pids, mails (run/mail.log), list posts (run/list.log)
# and the zips (run/cdn/) are under stubs/server/run/; the uploaded Parse files (the seed's
# images) under /var/lib/happystudio-parse/files, beside the database.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run

stop_server() { # name
	local pidfile="run/$1.pid"
	if [ -f "$pidfile" ]; then
		local pid
		pid=$(cat "$pidfile")
		if grep -q "$1.js" "/proc/$pid/cmdline" 2>/dev/null; then
			kill "$pid"
			while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
			echo "stopped $1 ($pid)"
		fi
		rm -f "$pidfile"
	fi
}

if [ "${1:-}" = "stop" ]; then
	stop_server parse
	stop_server cdn
	exit 0
fi

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# Node dependencies
if [ ! -d node_modules/parse-server ]; then
	npm ci --no-audit --no-fund
fi

# PostgreSQL 15
if [ ! -x /usr/lib/postgresql/15/bin/postgres ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql-15
fi
if ! pg_lsclusters -h | grep -q '^15 main '; then
	pg_createcluster 15 main
fi
if ! pg_lsclusters -h | grep -q '^15 main .* online'; then
	pg_ctlcluster 15 main start
fi
for _ in $(seq 60); do
	pg_isready -q -h 127.0.0.1 -p 5432 && break
	sleep 0.5
done
psql_admin() { runuser -u postgres -- psql -qtA -v ON_ERROR_STOP=1 "$@"; }
if [ "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = 'happystudio'")" != 1 ]; then
	psql_admin -c "CREATE ROLE happystudio LOGIN PASSWORD 'happystudio'"
fi
if [ "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = 'happystudio'")" != 1 ]; then
	psql_admin -c "CREATE DATABASE happystudio OWNER happystudio"
fi

# The two Node servers
start_server() { # name port
	if ! port_open "$2"; then
		setsid nohup node "$1.js" >> "run/$1.log" 2>&1 < /dev/null &
		echo $! > "run/$1.pid"
		echo "started $1 ($!) on port $2"
	fi
}
start_server parse 1337
start_server cdn 1338

for _ in $(seq 120); do
	if port_open 1337 && port_open 1338; then break; fi
	for name in parse cdn; do
		if [ -f "run/$name.pid" ] && ! kill -0 "$(cat "run/$name.pid")" 2>/dev/null; then
			echo "$name did not start:"; tail -20 "run/$name.log"; exit 1
		fi
	done
	sleep 0.5
done
if ! port_open 1337 || ! port_open 1338; then
	echo "the servers did not come up in time; see stubs/server/run/*.log"; exit 1
fi

node seed.js
echo "backend up: http://127.0.0.1:1337/parse  http://127.0.0.1:1338/cdn/  http://127.0.0.1:1338/list/"
