#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the support-library AARs in target/aar on the
# class path, makes R with aapt from src/main/res and the AARs' resources, and writes the
# test_config.properties through which Robolectric finds the manifest, resources and assets.
set -eu
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-libs" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
S="-S src/main/res"
PKGS=""
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  # androidx.test:monitor comes with Robolectric and is for the tests only.
  out="$T/classes"
  case "$name" in androidx.test.*) out="$T/test-libs" ;; esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    S="$S -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    PKGS="${PKGS:+$PKGS:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml $S ${PKGS:+--extra-packages $PKGS} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -F "$T/resources.ap_"
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.evlanex.suaraburungciblekpikat
PROPS
