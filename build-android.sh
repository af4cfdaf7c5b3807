#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs' classes into the output folders and makes R.java and the resource APK with aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"
res_args=()
packages=()
for aar in "$T"/aars-test/*.aar; do
    name=$(basename "$aar" .aar)
    out="$T/aar-res/$name"
    if [ ! -d "$out" ]; then
        mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        # Compile-scope AARs join the main classes, test-only ones the test classes.
        dest="$T/test-classes"
        [ -f "$T/aars/$name.aar" ] && dest="$T/classes"
        [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$dest" -x "META-INF/*" 2>/dev/null || true
    fi
    if [ -f "$T/aars/$name.aar" ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        res_args+=(-S "$out/res")
        packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.yy.base
PROPS
