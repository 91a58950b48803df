#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the aars that copy-dependencies put in target/aar into
# target/classes (Robolectric's own two into target/test-classes), then has aapt make R for the app
# and for each aar with resources, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p unpacked classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
    dir=unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    case $dir in
        */monitor-*|*/espresso-idling-resource-*) out=test-classes ;;
        *) out=classes ;;
    esac
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ]; then
        # Debian's aapt knows no <id name=".."/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
