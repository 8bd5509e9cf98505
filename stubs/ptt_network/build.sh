#!/bin/sh
# Builds the stand-in libptt_network.so and the handset stand-in into OUTDIR.
# usage: build.sh OUTDIR JAVA_HOME   (needs gcc and libspandsp-dev)
set -e
out=$1; jh=${2:-$JAVA_HOME}; src=$(dirname "$0")
mkdir -p "$out"
gcc -O2 -Wall -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o "$out/libptt_network.so" \
    "$src/ptt_jni.c" "$src/ptt_core.c" -lspandsp -lm -lpthread
gcc -O2 -Wall -o "$out/handset" "$src/handset.c" "$src/ptt_core.c" -lspandsp -lm
