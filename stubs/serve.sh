#!/bin/sh
# Stand-in for the web host: builds the stand-in game's jar and serves stubs/web (version.txt, games.json) with it on http://127.0.0.1:8765.
cd "$(dirname "$0")" && d=$(mktemp -d) && cp web/* "$d" && javac -d "$d" game/Game.java && jar cfe "$d/game.jar" Game -C "$d" Game.class || exit 1
exec python3 -m http.server -b 127.0.0.1 -d "$d" 8765
