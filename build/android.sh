#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the AARs' classes on the class path,
# links the app's and the AARs' resources with Debian's aapt into R classes and a resource
# package for Robolectric, and compiles the protocol schema with protoc (lite).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res-work $T/generated-sources/r $T/generated-sources/proto
mkdir -p $T/classes $T/aar $T/res-work/gen $T/generated-sources/r $T/generated-sources/proto \
    $T/test-classes/com/android/tools

# AAR classes (and their libs/) go into target/classes, each AAR's res and R.txt beside.
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    d=$T/aar/$name
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d $T/classes || [ $? -eq 11 ]; fi
    done
done

# aapt1 reads neither newer resource syntax nor API 31+ qualifiers: fix the copies.
python3 build/fix_res.py $T/aar $T/res-work

RES_ARGS=(-S src/main/res)
for r in $T/res-work/*/res; do RES_ARGS+=(-S "$r"); done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${RES_ARGS[@]}" \
    -m -J $T/res-work/gen --output-text-symbols $T/res-work -F $T/resources.ap_
python3 build/write_r.py $T/res-work/R.txt $T/aar $T/generated-sources/r com.solrerel.voice.projector.tv

protoc --java_out=lite:$T/generated-sources/proto -I src/main/proto src/main/proto/*.proto

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.solrerel.voice.projector.tv
PROPS
