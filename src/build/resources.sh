#!/usr/bin/env bash
# Maven's generate-sources step: unpacks each AAR's classes into target/classes and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into the one table that Robolectric reads,
# then writes the test host's certificate and Robolectric's configuration.
# Usage: resources.sh <target dir> <Capacitor's src/main dir>
set -euo pipefail
target=$1 capacitor=$2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/assets" "$target/lstar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/assets" "$target/lstar/res/values" "$target/generated-sources/r"

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # aapt1 knows only the older form of an id declaration.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  resources+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

# androidx.core uses android:lStar (API 31), which the API 29 framework lacks: a second base
# package declares it under its real id.
echo '<manifest package="android"/>' > "$target/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$target/lstar/res/values/lstar.xml"
aapt package -f -x -M "$target/lstar/AndroidManifest.xml" -S "$target/lstar/res" -F "$target/lstar/lstar.apk" 2>/dev/null

cp "$capacitor/assets/native-bridge.js" "$target/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$framework" -I "$target/lstar/lstar.apk" "${resources[@]}" -A "$target/assets" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_" \
  2> >(grep -v '^ResourceType W' >&2)
# The app's own R.java, with its fixed ids, is the one compiled.
rm "$target/generated-sources/r/eu/caldevex/digame/R.java"

# The test host's HTTPS server for the update origins: a certificate that the test JVM trusts.
rm -f "$target/update-origins.p12"
keytool -genkeypair -alias updates -keyalg EC -dname CN=updates.example -validity 3650 \
  -ext SAN=dns:updates.example,dns:updates-mirror.example -storetype PKCS12 \
  -keystore "$target/update-origins.p12" -storepass digame-test 2>/dev/null

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=eu.caldevex.digame
PROPERTIES
