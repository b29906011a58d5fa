#!/usr/bin/env bash
# Android resources for the Maven build: puts each unpacked AAR's classes on the class path, runs
# Debian's aapt over the app's and the AARs' res/ (R classes and resources.ap_), and writes the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S "$top/src/main/res")
packages=com.norroro.imagepickerlib
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$target/aar/$name/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    # androidx.test's AARs are Robolectric's, for the tests alone.
    dest=$target/classes; [[ $name = androidx.test.* ]] && dest=$target/test-classes
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ -d "$aar"res ] && res+=(-S "$aar"res)
    if [ -s "$aar"R.txt ]; then
        packages+=:$(grep -o 'package="[^"]*"' "$aar"AndroidManifest.xml | cut -d'"' -f2)
    fi
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$top/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.pribezo.autoexpert
PROPS
