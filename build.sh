#!/usr/bin/env bash
# Builds the app and runs its tests: `bash build.sh`; Maven goals and flags may be given instead of `test`
# (e.g. `bash build.sh test -Dtest=X`, `bash build.sh compile`).
# Maven puts no AAR on a class path: their classes.jar and res/ are unpacked into libs/ first,
# then Debian's aapt makes R (gen/r) and the resource package that Robolectric loads (gen/aapt).
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f libs/unpacked ]; then
  mvn -B -q dependency:copy@aars
  for f in libs/*.aar; do unzip -o -q "$f" classes.jar 'res/*' -d "${f%.aar}" || true; done
  touch libs/unpacked
fi
rm -rf gen && mkdir -p gen/r gen/aapt/com/android/tools
res=(-S src/main/res)
for d in appcompat appcompat-resources core easypermissions; do res+=(-S "libs/$d/res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen/r -F gen/aapt/resources.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:pub.devrel.easypermissions
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/gen/aapt/resources.ap_" > gen/aapt/com/android/tools/test_config.properties
mvn -B "${@:-test}"
