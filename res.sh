#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aar and links every resource with
# Debian's aapt into one resource APK for Robolectric. The app keeps its committed R.java; each
# library package gets a copy of the generated one.
set -e
T=target
C=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aarx $T/r $T/gen
mkdir -p $T/aarx $T/classes $T/r $T/test-classes/com/android/tools
S="-S src/main/res -S $C/res"
P=com.getcapacitor.android
for a in $T/aar/*.aar; do
  d=$T/aarx/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*/*.xml' -exec sed -i '/android:lStar/d; s#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
  S="$S -S $d/res"
  P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml $S -A $C/assets -A src/test/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/resources.apk
r=$(find $T/r -name R.java)
for p in $P; do
  mkdir -p $T/gen/${p//.//}
  sed "s/^package .*;/package $p;/" "$r" > $T/gen/${p//.//}/R.java
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties
