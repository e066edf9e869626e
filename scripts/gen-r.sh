#!/usr/bin/env bash
# Unpacks the support-library AARs, puts their classes on the class path (target/classes) and links their
# resources with the app's into R classes and the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
aar_dir=target/aar
out=target/generated-sources/r
mkdir -p target/classes "$out" target/test-classes/com/android/tools
res_args=()
packages=()
for aar in "$aar_dir"/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x "META-INF/*" 2>/dev/null || true
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${assets[@]}" -J "$out" --extra-packages "$extra" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=meteor.test.and.grade.internet.connection.speee
PROPS
