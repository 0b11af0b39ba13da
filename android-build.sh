#!/usr/bin/env bash
# Android build steps Maven lacks: unzips each AAR's classes onto the class paths (test-only AARs onto
# the test one), compiles the resources with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
sources=() packages=()
for aar in $t/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/x/$(basename "$aar" .aar)
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  classes=$t/test-classes
  if [ -f "$t/aar/main/$name.aar" ]; then
    classes=$t/classes
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=…/> nor android:lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
      sources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"); fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"; done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${sources[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# The app's own R.java is the first commit's, with its ids pinned by res/values/public.xml.
rm -f $t/generated-sources/r/com/meltara/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.meltara.app
PROPS
