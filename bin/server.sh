#!/usr/bin/env bash
# Builds, tests, starts and stops the program.
#   bin/server.sh test    MariaDB started and seeded, the server home laid out, the tests run, MariaDB stopped
#   bin/server.sh start   MariaDB started and seeded, the server home laid out, the web application
#                         served on http://localhost:8080/ (Jetty, log in target/jetty.log)
#   bin/server.sh stop    stops what start began
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"

case "${1:-}" in
test)
  trap 'bin/db.sh stop' EXIT
  bin/db.sh start
  bin/home.sh
  mvn -B -q test
  ;;
start)
  bin/db.sh start
  bin/home.sh
  setsid mvn -B jetty:run -Djetty.http.port=8080 >target/jetty.log 2>&1 < /dev/null &
  echo $! >target/jetty.pid
  for _ in $(seq 240); do
    curl -s -o /dev/null http://localhost:8080/cases/index.jsp && { echo "serving on http://localhost:8080/"; exit 0; }
    kill -0 "$(cat target/jetty.pid)" 2>/dev/null || break
    sleep 1
  done
  echo "the web application did not start; see target/jetty.log" >&2
  exit 1
  ;;
stop)
  if [ -f target/jetty.pid ]; then
    kill -- "-$(cat target/jetty.pid)" 2>/dev/null || true
    rm -f target/jetty.pid
  fi
  bin/db.sh stop
  ;;
*)
  echo "usage: $0 test|start|stop" >&2; exit 2 ;;
esac
