#!/bin/sh
# Puts the classes of the AARs that Maven copied on the class paths, then compiles the app's, Capacitor's and
# the AARs' resources with Debian's aapt into target/resources.apk and generates their R classes.
set -e
t=$(pwd)/target
cap=$(pwd)/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
for f in "$t"/aar-main/*.aar "$t"/aar-test/*.aar; do
  [ -f "$f" ] || continue
  d="$t/aar/$(basename "$f" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$f")
  case "$f" in */aar-test/*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j") || true; done
  rm -rf "$out/META-INF"
done
# aapt1 reads neither aapt2's <id name=".."/> shorthand nor API 31's android:lStar.
find "$t/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"/d' {} +
libs=$(for r in "$t"/aar/*/res; do [ -d "$r" ] && printf -- ' -S %s' "$r"; done)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" $libs -A src/main/assets -A "$cap/assets" \
  -J "$t/generated-sources/r" --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.customview.poolingcontainer:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.media:androidx.media3.exoplayer:androidx.media3.session:androidx.media3.ui:androidx.recyclerview:androidx.savedstate:androidx.startup \
  -F "$t/resources.apk"
