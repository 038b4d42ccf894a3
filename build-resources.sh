#!/bin/sh
# Run by the build (maven-antrun-plugin) in target/ after the AARs are copied to target/aar:
# explodes each AAR, makes R and resources.ap_ with Debian's aapt, unpacks the AARs' classes
# into target/classes and writes Robolectric's test_config.properties.
set -e
pkg=$1
base=$(cd .. && pwd)
out=$(pwd)
rm -rf aar-x generated-sources/r
mkdir -p aar-x generated-sources/r classes test-classes/com/android/tools
packages=$pkg
res=""
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$out/$aar")
  (cd classes && jar xf "$out/$d/classes.jar")
  for lib in "$d"/libs/*.jar; do if [ -f "$lib" ]; then (cd classes && jar xf "$out/$lib"); fi; done
  if [ -d "$d/res" ]; then
    # aapt v1 fixes: no <id/> tags, no API 30+ resource folders, no android:lStar attribute.
    rm -rf "$d"/res/*-v3?
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res="$res -S $d/res"
  fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
sed "s/\\\$[{]applicationId[}]/$pkg/g; s/\\\$[{]packageName[}]/$pkg/g" "$base/src/main/AndroidManifest.xml" > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M AndroidManifest.xml -J generated-sources/r -F resources.ap_ -S "$base/src/main/res" $res \
  --extra-packages "$packages"
javac -nowarn -encoding UTF-8 -d classes $(find generated-sources/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$out/resources.ap_" "$out/AndroidManifest.xml" "$pkg" > test-classes/com/android/tools/test_config.properties
