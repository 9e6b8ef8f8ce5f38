#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (main) and target/test-aars (test),
# puts their classes on Maven's class paths (target/classes, target/test-classes), and runs aapt (v1)
# over the app's and the AARs' resources: R.java for every package, and a resource APK for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r

res_args=() pkgs=()
unpack() { # $1 = dir with *.aar, $2 = classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    # aapt v1 knows no <id name=".."/> tag, and rejects a format on an android: attr in a styleable
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} + 2>/dev/null || true
    # nor forward references to ids ("@id/x" before "@+id/x" in the same layout)
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then pkgs+=("$p"); fi
  done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# app res first: with several -S, the first match wins. --max-res-version 29 skips res dirs like
# values-v31 (they need API > 29 framework resources, e.g. @android:color/system_*)
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FW" \
  -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/whatsupcricket.ap_

# Robolectric finds the app's resources through this file on the test class path
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/whatsupcricket.ap_
EOF
