#!/bin/sh
# Unpacks the AAR dependencies: their classes into target/classes, their resources beside the app's for aapt.
set -e
cd target
for a in aar/*.aar aar-test/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o -d "$d" "$a"
done
res="-S ../src/main/res"; pkgs=""
for d in aar/*/; do
  d=${d%/}
  unzip -q -o "$d/classes.jar" -d classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d classes; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res="$res -S $d/res" && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay ${pkgs:+--extra-packages ${pkgs#:}} -J generated-sources/r -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
