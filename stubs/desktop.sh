#!/bin/sh
# Stand-in desktop for a machine with no display: runs the command given under Xvfb, with trayer as the system tray.
command -v xvfb-run >/dev/null && command -v trayer >/dev/null || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y xvfb xauth trayer; } || exit 1
exec xvfb-run -a -s "-screen 0 1280x800x24" sh -c 'trayer & sleep 1; exec "$@"' desktop "$@"
