#!/bin/bash
# Joins the AAR dependencies (AppCompat and what it brings; androidx.test's for the tests)
# and makes the R classes and the resources apk with Debian's aapt.
set -e
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/android
RES=()
PACKAGES=com.bradavan.ar.geo:com.bradavan.ui
for aar in $T/aar-deps/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case $name in
        androidx.test.*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    [ "$out" = "$T/classes" ] || continue
    [ -d "$dir/res" ] && RES+=(-S "$dir/res")
    PACKAGES=$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$PACKAGES" -F $T/android/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/android/resources.ap_
android_custom_package=com.bradavan.ar.recognition
PROPS
