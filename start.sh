#!/usr/bin/env bash
# Starts the app: the news.example stand-in on a free loopback port, then the Robolectric example
# that launches MainActivity through it; the stand-in stops when the example ends.
set -eu
cd "$(dirname "$0")"
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/news_site.py "$port" &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=StartExample -DnewsProxy="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$port"
