#!/bin/bash
# Turn the AARs copied to target/aar/ by dependency:copy-dependencies into: classes in target/classes, R classes for every
# library package, a resource APK + test_config.properties for Robolectric binary resources.
set -euo pipefail
B=$1; T=$2; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/androidx-res" "$T/aapt-gen"; mkdir -p "$T/classes" "$T/androidx-res" "$T/aapt-gen" "$T/assets" "$T/test-classes/com/android/tools"
rm -rf "$T/aar-x"; S=(); P=()
for f in "$T"/aar/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar-x/$n"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$T/classes"
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then cp -r "$d/res" "$T/androidx-res/$n"; S+=(-S "$T/androidx-res/$n"); fi
done
for f in "$T"/aar-test/*.aar; do unzip -p "$f" classes.jar > "$T/tmp-classes.jar"; unzip -qo "$T/tmp-classes.jar" -x 'META-INF/MANIFEST.MF' -d "$T/test-classes"; done
rm -f "$T/tmp-classes.jar"
# Debian's aapt 1 does not know the <id name=.../> shorthand; its framework-res (API 29) lacks android:lStar.
find "$T/androidx-res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /name="android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I "$FW" -J "$T/aapt-gen" -F "$T/app.ap_"
# The source tree's R.java stays the app's R (its ids are pinned by res/values/public.xml).
rm -f "$T/aapt-gen/nl/fenvalor/nfc/R.java"
javac -nowarn -d "$T/classes" $(find "$T/aapt-gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=nl.fenvalor.nfc
PROPS
