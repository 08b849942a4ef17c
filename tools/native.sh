#!/bin/bash
# Run by Maven at compile: $1=${project.basedir} $2=${project.build.directory}
# Builds the JNI library that IcmpServer loads (System.loadLibrary("native-qk")) into target/native.
set -euo pipefail
B=$1; T=$2; J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o "$T/native/libnative-qk.so" "$B"/src/main/cpp/*.c
