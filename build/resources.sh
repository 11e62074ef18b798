#!/usr/bin/env bash
# Unpacks the AndroidX AARs, puts their classes on the class path and runs aapt over the app's and
# the libraries' resources: R classes for every package and the resource APK Robolectric loads.
set -euo pipefail
T=target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() packages=(com.c2.comm)
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$(realpath "../../aars/$name.aar")")
  fi
  if [ -f "$dir/classes.jar" ]; then
    out="$T/classes"
    [ "$name" = monitor ] && out="$T/test-classes"
    (cd "$out" && jar xf "$(realpath "../aar/$name/classes.jar")")
  fi
  [ "$name" = monitor ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_custom_package=com.mivivio.prime\n' "$(realpath "$T/app.ap_")" \
  > "$T/test-classes/com/android/tools/test_config.properties"
