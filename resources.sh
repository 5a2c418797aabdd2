#!/usr/bin/env bash
# Unpacks the AAR and apklib libraries, puts their classes or sources where javac sees them and
# makes R and the resource APK (with the assets) with aapt.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/generated-sources/apklib
res=(-S src/main/res); pkgs=()
for lib in $T/aars/*.aar $T/aars/*.apklib; do
  [ -e "$lib" ] || continue
  d=${lib%.*}
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "../$(basename "$lib")")
  case "$d" in *monitor-*) continue;; esac
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../aars/$(basename "$d")/classes.jar")
  [ -d "$d/src" ] && cp -r "$d/src/." $T/generated-sources/apklib/
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=(); [ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" "${extra[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
