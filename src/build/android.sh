#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android libraries (AARs) that the dependency plugin
# copied to target/aars, puts their classes on the class paths, and has Debian's aapt compile the resources:
# R for the app and for every library package, and the binary resource table that Robolectric loads.
# Usage: bash src/build/android.sh <framework-res.apk> [build directory]
set -euo pipefail
framework=$1
target=$(realpath -m "${2:-target}")
mkdir -p "$target/aars-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

res=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars-unpacked/$name"
  # androidx.test:monitor serves the tests alone
  classes="$target/classes"; case $name in monitor-*) classes="$target/test-classes";; esac
  # unpacked once per clean build
  if [ ! -f "$classes/.aar-$name" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
    touch "$classes/.aar-$name"
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

here=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_custom_package=de.alrevio.peppergis.mobile.peppergismobile2
PROPS
