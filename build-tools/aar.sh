#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go to
# target/classes (test-only ones to target/test-classes), their res and R.txt to one aapt run that
# writes target/resources.ap_ and the R.java files. Skipped when nothing is newer than resources.ap_.
set -euo pipefail
t=target ap=target/resources.ap_ fw=/usr/share/android-framework-res/framework-res.apk
if [ -f $ap ] && [ -z "$(find pom.xml build-tools src/main/AndroidManifest.xml src/main/res $t/aar -newer $ap | head -1)" ]; then
  exit 0
fi
rm -rf $t/aar/x $t/generated-sources/aapt
mkdir -p $t/aar/x $t/generated-sources/aapt $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aar/main/*.aar $t/aar/test/*.aar; do
  d=$t/aar/x/$(basename "$a" .aar) out=$t/classes
  [[ $a == $t/aar/test/* ]] && out=$t/test-classes
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt v1 reads neither <id name=".."/> nor an attribute newer than the framework (API 29).
find $t/aar/x -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $fw \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/aapt -F $ap
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pelvador.aruco\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$ap" > $t/test-classes/com/android/tools/test_config.properties
