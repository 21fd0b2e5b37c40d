#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class paths
# and runs Debian's aapt to make R (for the app, its model and shared packages and each AAR)
# and the resource package that Robolectric loads.
set -euo pipefail
base=$(pwd)
target=$1
unpacked=$target/aars/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# unpack DIR AAR INTO: unzips the AAR into DIR and its jars into INTO
unpack() {
  rm -rf "$1" && mkdir -p "$1"
  (cd "$1" && jar xf "$2")
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && (cd "$3" && jar xf "$j")
  done
  rm -rf "$3/META-INF"
}

res_args=()
packages=il.cydetro.model:il.cydetro.shared
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack "$unpacked/$name" "$aar" "$target/classes"
  if [ -d "$unpacked/$name/res" ] && [ -n "$(ls -A "$unpacked/$name/res")" ]; then
    res_args+=(-S "$unpacked/$name/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/$name/AndroidManifest.xml" | head -1)
    packages=$packages:$package
  fi
done
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$target/aars/main/$name.aar" ] || unpack "$unpacked/$name" "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay --min-sdk-version 16 \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=il.cydetro.androminder
EOF
