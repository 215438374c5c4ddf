#!/usr/bin/env bash
# Builds the native stand-ins for running the app under Robolectric, for this machine's own CPU:
#   OUTDIR/libahplayer.so               (ahplayer.c: the native player stand-in)
#   OUTDIR/libQt6Core_armeabi-v7a.so    (qt6core.c: empty; the ABI Robolectric's Build.SUPPORTED_ABIS lists first)
#   OUTDIR/libahverify.so               (ahverify.c: Ed25519 verifier over OpenSSL, needs libssl-dev)
# Usage: bash stubs/native/build.sh OUTDIR   (idempotent; fails loudly)
set -euo pipefail

die() { echo "stubs/native/build.sh: $*" >&2; exit 1; }
[ $# -eq 1 ] && [ -n "$1" ] || die "usage: build.sh OUTDIR"
OUT=$1
SRC=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
CC=${CC:-gcc}
command -v "$CC" >/dev/null || die "no C compiler ($CC)"

if [ -z "${JAVA_HOME:-}" ]; then
  JAVAC=$(command -v javac) || die "JAVA_HOME unset and no javac on PATH"
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$JAVAC")")")
fi
[ -f "$JAVA_HOME/include/jni.h" ] || die "no jni.h under $JAVA_HOME/include (is JAVA_HOME a JDK?)"
[ -f "$JAVA_HOME/include/linux/jni_md.h" ] || die "no jni_md.h under $JAVA_HOME/include/linux"
[ -f /usr/include/openssl/evp.h ] || pkg-config --exists libcrypto 2>/dev/null \
  || die "OpenSSL headers missing (Debian: apt-get install libssl-dev)"

mkdir -p "$OUT"
FLAGS=(-shared -fPIC -O2 -Wall -Wextra -Werror=implicit-function-declaration
       -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")

build() {  # build OUTPUT SOURCE [LIBS...]
  local out=$1 src=$2; shift 2
  "$CC" "${FLAGS[@]}" -o "$OUT/$out.tmp" "$SRC/$src" "$@" || die "compiling $src failed"
  mv -f "$OUT/$out.tmp" "$OUT/$out"
  echo "built $OUT/$out"
}

build libQt6Core_armeabi-v7a.so qt6core.c
build libahplayer.so ahplayer.c -lpthread
build libahverify.so ahverify.c -lcrypto
