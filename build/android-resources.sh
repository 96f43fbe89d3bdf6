#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aar (their classes
# into target/classes), then compiles the app's resources and the AARs' with Debian's aapt into the
# resource APK that Robolectric loads, with an R class for each library package. The app's own R
# class is the committed one; res/values/public.xml keeps its numbers.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/classes/com/android/tools $T/generated-sources/r $T/aar-x
res=()
pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
        # aapt 1 reads neither <id name=".."/> nor attributes newer than framework-res.apk (API 29)
        { grep -rlZ -e '<id name=' -e 'android:lStar' "$d/res" || true; } | xargs -0r sed -i \
            -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' -e 's/ *android:lStar="[^"]*"//g' \
            -e '/<attr name="android:lStar"/d'
        res+=(-S "$d/res")
    fi
done
pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u))
extra=$(IFS=:; echo "${pkgs[*]:1}")
# API 29's aapt can't name systemExempted (API 34); Robolectric reads the manifest as it is written
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M $T/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    --custom-package "${pkgs[0]}" --extra-packages "$extra"
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.quavino.client
PROPS
