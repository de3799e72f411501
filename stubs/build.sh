#!/bin/bash
# Builds each stubs/NAME.c into target/native/libNAME.so; $1 is the JDK's home
set -e
cd "$(dirname "$0")/.."
mkdir -p target/native
for c in stubs/*.c; do
	gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o "target/native/lib$(basename "$c" .c).so" "$c" -lcrypto
done
