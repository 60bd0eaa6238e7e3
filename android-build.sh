#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths and builds R and the
# resource apk with aapt, from the AAR lists that maven-dependency-plugin wrote.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aars
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
pkgs=()
# $1: the list of AAR paths, $2: the folder their classes go to
unpack() {
    for aar in $(tr ':' ' ' < "$1"); do
        d=$t/aars/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ "$2" = $t/classes ] && [ -s "$d/R.txt" ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack $t/aars-main.txt $t/classes
unpack $t/aars-test.txt $t/test-classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=find.my.headset.find.my.earbuds.find.my.bluethooth.devices
PROPS
