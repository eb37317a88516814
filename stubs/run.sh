#!/bin/bash
# Starts the launcher against the stand-ins in stubs/ (see README.md):
#  1. builds the stand-in game (stubs/game) into stubs/www/<channel>/MicroClient.jar, and the two
#     library jars that the version files list, when they are missing;
#  2. starts the stand-in server (stubs/server) in the background, unless one already answers on
#     127.0.0.1:443;
#  3. starts target/microclient-launcher.jar (built first when missing) with the stand-in host
#     names (stubs/hosts) and the stand-in server's certificate trusted.
# "bash stubs/run.sh server [www folder]" does step 1, then runs only the server, in the foreground.
set -e
cd "$(dirname "$0")/.."

if [ ! -f stubs/www/beta/MicroClient.jar ]; then
    build=$(mktemp -d)
    javac -d "$build/game" stubs/game/StandInGame.java
    mkdir -p stubs/www/libraries
    jar --create --file stubs/www/release/MicroClient.jar --main-class StandInGame -C "$build/game" .
    cp stubs/www/release/MicroClient.jar stubs/www/beta/MicroClient.jar
    for lib in util extras; do
        mkdir -p "$build/$lib"
        echo "name=standin-$lib" > "$build/$lib/standin-$lib.properties"
        jar --create --file "stubs/www/libraries/standin-$lib-1.0.jar" -C "$build/$lib" .
    done
    rm -rf "$build"
fi

if [ "$1" = server ]; then
    exec java stubs/server/StubServer.java "${@:2}"
fi

if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    mkdir -p target
    nohup java stubs/server/StubServer.java > target/stub-server.log 2>&1 &
    for i in $(seq 60); do
        (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
        sleep 0.5
    done
fi

[ -f target/microclient-launcher.jar ] || mvn -q -B package -DskipTests
exec java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/server/keystore.p12 \
    -Djavax.net.ssl.trustStorePassword=standin -jar target/microclient-launcher.jar
