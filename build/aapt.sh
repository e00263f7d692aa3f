#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of each AAR dependency on the class path, builds the
# question bank from src/main/sql, and runs Debian's aapt to make R and the resource table Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=${T:-target}
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools src/main/assets
pkgs=(); res=()
for aar in $T/aars/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -f src/main/sql/make-db.sh ] && command -v sqlite3 >/dev/null && bash src/main/sql/make-db.sh
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.solnerel.kaoshi.fund
P
