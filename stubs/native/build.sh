#!/bin/bash
# Builds the stand-in for the product's native libraries, which cannot be had (see the top of
# each C file), into <outdir>: libc++_shared.so (the C++ runtime the app loads first; empty here),
# libAhdpBase.so (utils/Log, HdpPluginNatives, LibHDP) and libAhdpCore.so (HdpNatives, linked
# against libAhdpBase). libAhdpBase needs libcurl (libcurl4-openssl-dev) for the log upload.
# Usage: build.sh <outdir>
set -euo pipefail

out=${1:?usage: build.sh <outdir>}
src=$(cd "$(dirname "$0")" && pwd)
if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    echo "build.sh: no jni.h under $JAVA_HOME/include (set JAVA_HOME to a JDK)" >&2
    exit 1
fi

mkdir -p "$out"
cflags=(-O2 -Wall -fPIC -shared -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")
gcc "${cflags[@]}" -x c /dev/null -o "$out/libc++_shared.so"
gcc "${cflags[@]}" -Wl,-soname,libAhdpBase.so "$src/base.c" "$src/libhdp.c" \
    -o "$out/libAhdpBase.so" -lpthread -lcurl
gcc "${cflags[@]}" -Wl,-soname,libAhdpCore.so "$src/core.c" \
    -L"$out" -lAhdpBase -Wl,-rpath,'$ORIGIN' -o "$out/libAhdpCore.so" -lpthread
