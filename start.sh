#!/usr/bin/env bash
# Starts the stand-in payment server (stubs/pay_server.py) with sample data, then opens the app's
# launcher, LoginActivity, under Robolectric against it, logs in as the sample merchant and prints
# what the login and dashboard screens show (screenshots in target/login.png, target/home.png).
set -e
cd "$(dirname "$0")"
port=${PORT:-8765}
mkdir -p target
python3 stubs/pay_server.py --port "$port" --data target/pay-demo.json --seed &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dserver="http://127.0.0.1:$port" \
    -Demail="${EMAIL:-merchant@example.com}" -Dpassword="${PASSWORD:-secret123}"
