#!/bin/bash
# Unpacks the androidx AARs into target/classes, runs aidl and aapt (R for every package of the
# app and of each AAR, one resource table), and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
rm -rf target/aar target/generated-sources/r target/generated-sources/aidl
mkdir -p target/aar target/classes target/generated-sources/r target/generated-sources/aidl
for f in target/aar-files/*.aar; do
  d=target/aar/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$OLDPWD/$f")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "$OLDPWD/$d/classes.jar")
done
rm -rf target/classes/META-INF
find target/aar -path "*/res/values*/*.xml" -exec sed -i -E "s#<id name=\"([^\"]*)\"\s*/>#<item type=\"id\" name=\"\1\"/>#g" {} +
S=""; P="com.solrelio.wlhostlib:com.solrelio.weblinkjvc.service:com.solrelio.wlcastservice"
for k in english german hebrew indonesian portuguese; do P="$P:com.solrelio.keyboard.$k"; done
for d in target/aar/*/; do
  if [ -d "$d/res" ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
FW=/usr/share/android-framework-res/framework-res.apk
find src/main/aidl -name '*.aidl' ! -path '*/android/*' | while read -r a; do
  # An interface whose stub is hand-written in src/main/java is only declared for the others.
  j=${a#src/main/aidl/}; [ -f "src/main/java/${j%.aidl}.java" ] && continue
  aidl -Isrc/main/aidl -otarget/generated-sources/aidl "$a"
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I $FW --extra-packages "$P" -F target/resources.ap_
mkdir -p target/classes/com/android/tools
cat > target/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solrelio.wlhostappjvc
P
