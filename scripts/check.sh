#!/bin/bash
# Development aid: compiles the whole main tree with aapt + javac into a private temporary
# folder (no Maven, so several people can check at once). Needs one earlier
# `mvn -q compile` (or test) for target/cp.txt and the unpacked libraries.
# Usage: scripts/check.sh [grep pattern to filter the error lines]
cd "$(dirname "$0")/.."
W=$(mktemp -d); mkdir -p $W/r
trap 'rm -rf $W' EXIT
aapt package -f -m --auto-add-overlay -J $W/r -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $(cat target/res-args.txt) \
  --extra-packages "$(cat target/extra-packages.txt)" || exit 1
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -proc:none -d $W/out \
  -cp "target/aar-classes:$(cat target/cp.txt)" $(find src/main/java stubs/java $W/r -name '*.java') 2>&1 \
  | grep -E "${1:-.}" | grep -E '\.java:[0-9]+: error' 
