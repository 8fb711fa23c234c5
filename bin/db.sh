#!/usr/bin/env bash
# The project's MariaDB server (database imagemedical, user mellevex without a password), its
# data under target/mariadb.
#   bin/db.sh start   installs MariaDB if missing, starts it, loads src/main/sql/schema.sql and seed.sql
#   bin/db.sh stop    stops it
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
data=$root/target/mariadb
sock=$data/s.sock
sql() { mariadb --no-defaults --socket="$sock" -uroot "$@"; }

case "${1:-}" in
start)
  if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -q >/dev/null && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server >/dev/null
  fi
  export PATH=$PATH:/usr/sbin
  if [ ! -d "$data/mysql" ]; then
    mkdir -p "$data"
    mariadb-install-db --no-defaults --user=root --datadir="$data" --auth-root-authentication-method=normal --skip-test-db >/dev/null
  fi
  if ! mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1; then
    mariadbd --no-defaults --user=root --datadir="$data" --socket="$sock" --bind-address=127.0.0.1 --port=3306 \
      --skip-name-resolve >"$data/server.log" 2>&1 &
    for _ in $(seq 60); do
      mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1 && break
      sleep 0.5
    done
  fi
  sql -e "DROP DATABASE IF EXISTS imagemedical; CREATE DATABASE imagemedical;
    CREATE USER IF NOT EXISTS 'mellevex'@'127.0.0.1'; CREATE USER IF NOT EXISTS 'mellevex'@'localhost';
    GRANT ALL ON imagemedical.* TO 'mellevex'@'127.0.0.1'; GRANT ALL ON imagemedical.* TO 'mellevex'@'localhost';"
  sql imagemedical < "$root/src/main/sql/schema.sql"
  sql imagemedical < "$root/src/main/sql/seed.sql"
  ;;
stop)
  if mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1; then
    mariadb-admin --no-defaults --socket="$sock" -uroot shutdown
  fi
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
