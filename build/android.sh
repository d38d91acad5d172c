#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and packages the app's resources with aapt v1.
# Usage (from the pom): android.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
B=$1; FW=$2; ROOT=$(pwd); U=$B/aar-unpacked
mkdir -p "$B/classes" "$B/test-classes" "$B/generated-sources/aapt" "$B/aapt"

# 1. Unpack each AAR once; main ones into classes, test-only ones into test-classes.
if [ ! -f "$U/stamp" ] || [ -n "$(find "$B/aars/all" -newer "$U/stamp" -name '*.aar')" ]; then
  rm -rf "$U"; mkdir -p "$U/main" "$U/test"
  for aar in "$B"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -f "$B/aars/main/$name.aar" ]; then kind=main; dest=$B/classes; else kind=test; dest=$B/test-classes; fi
    d=$U/$kind/$name
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
    # aapt v1 knows no <id name="x"/>.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
  touch "$U/stamp"
fi

# 2. android:lStar (API 31) and android:localeConfig (API 33) are unknown to the API 29
#    framework-res.apk: declare them, with android-all's ids, in a tiny extra package.
L=$B/lstar
if [ ! -f "$L/extra.apk" ]; then
  mkdir -p "$L/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
  cat > "$L/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="localeConfig" format="reference"/>
  <public type="attr" name="localeConfig" id="0x0101065b"/>
</resources>
XML
  aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/extra.apk"
fi

# 3. One resource table for the app and its libraries, with an R class for each library.
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$B/aapt/AndroidManifest.xml"
res=(-S src/main/res); pkgs=()
for d in "$U"/main/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M "$B/aapt/AndroidManifest.xml" -I "$FW" -I "$L/extra.apk" \
  "${res[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$B/generated-sources/aapt" -F "$B/app.ap_" > "$B/aapt/log" 2>&1 || { grep -v ResourceType "$B/aapt/log"; exit 1; }
grep -v ResourceType "$B/aapt/log" || true
# The committed R.java is the app's R.
rm -f "$B/generated-sources/aapt/com/calnodor/app/R.java"

# 4. Where Robolectric finds the manifest and the packaged resources.
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/app.ap_
android_custom_package=com.calnodor.app
PROPS
