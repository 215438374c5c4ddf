#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes, builds the resources apk
# with Debian's aapt (the app's resources with core-splashscreen's, plus the assets) for Robolectric,
# and builds the native stand-ins under stubs/native.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/unpacked"
for a in "$t"/aar/*.aar; do
  n=$(basename "$a" .aar)
  d="$t/unpacked/$n"
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../../aar/$n.aar")
  case $n in
    webkit|core-splashscreen) out="$t/classes" ;;
    *) out="$t/test-classes" ;;
  esac
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "../unpacked/$n/classes.jar" && rm -rf META-INF)
done
rm -rf "$t/unpacked/core-splashscreen/res/values-v31" "$t/generated-sources/aapt"
mkdir -p "$t/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --extra-packages androidx.core.splashscreen \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$t/unpacked/core-splashscreen/res" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
# Only core-splashscreen's R is generated: the app's R.java is the hand-written one.
rm -rf "$t/generated-sources/aapt/club"
bash stubs/native/build.sh "$t/native"
