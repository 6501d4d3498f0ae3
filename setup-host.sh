#!/bin/sh
# Host setup: Debian's aapt (makes R), the framework resources aapt links against, ffmpeg (the app's
# media commands hand on to it), and /system/bin/chmod, which the app calls to make ffmpeg executable.
set -e
SUDO=""
[ "$(id -u)" = 0 ] || SUDO=sudo
if ! command -v aapt >/dev/null || ! command -v ffmpeg >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    $SUDO apt-get update -q
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q aapt android-framework-res ffmpeg
fi
if [ ! -x /system/bin/chmod ]; then
    $SUDO mkdir -p /system/bin
    $SUDO ln -sf "$(command -v chmod)" /system/bin/chmod
fi
