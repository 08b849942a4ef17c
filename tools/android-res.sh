#!/bin/bash
# Run by Maven at generate-sources: $1=${project.basedir} $2=${project.build.directory}
# AARs (copied to target/aars/{main,test} by maven-dependency-plugin) -> classes on the class path;
# aapt: app res + AAR res -> R.java (app + every library package) + resource apk; Robolectric test_config.
set -euo pipefail; shopt -s nullglob
B=$1; T=$2; FW=/usr/share/android-framework-res/framework-res.apk
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
explode() { # $1 = dir of .aar files, $2 = classes dir that gets classes.jar (+ libs/*.jar) contents
  for f in "$1"/*.aar; do
    d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -x 'META-INF/*' -d "$2"; done
  done
}
explode "$T/aars/main" "$T/classes"
explode "$T/aars/test" "$T/test-classes"
RES=(-S "$B/src/main/res"); PKGS=()   # app res first: it wins over library res
for d in "$T"/aars/main/*/; do
  PKGS+=("$(pkg "$d"AndroidManifest.xml)")
  if [ -d "$d"res ]; then RES+=(-S "$d"res); fi
done
ASSETS=(); if [ -d "$B/src/main/assets" ]; then ASSETS=(-A "$B/src/main/assets"); fi
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)" \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${RES[@]}" "${ASSETS[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg "$B/src/main/AndroidManifest.xml")
P
