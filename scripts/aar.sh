#!/bin/sh
# Puts the AARs that Maven resolved on the class path and makes the R classes and the resource
# package with Debian's aapt (Maven alone does neither). Run by the pom in generate-sources.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/classes $T/test-classes $T/aar $T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
compile=":$(cat $T/aar-compile.path):"
res="-S src/main/res"
pkgs=""
n=0
for aar in $(tr ':' ' ' < $T/aar-all.path); do
  n=$((n + 1))
  name=$(basename "$aar" .aar)
  dir=$T/aar/$n-$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  case "$compile" in *":$aar:"*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt2's <id name=".."/> is not understood by aapt
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
    res="$res -S $dir/res"
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
manifest=src/main/AndroidManifest.xml
if ! aapt package -f -m --auto-add-overlay -M $manifest $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --min-sdk-version 21 --target-sdk-version 34 --extra-packages "$pkgs" \
    -J $T/generated-sources/r -F $T/resources.ap_ > $T/aapt.log 2>&1; then
  cat $T/aapt.log
  exit 1
fi
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/$manifest
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.pribevan.mars
PROPS
