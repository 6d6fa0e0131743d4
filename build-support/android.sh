#!/bin/sh
# Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AARs copied by maven-dependency-plugin, puts their classes on the class paths
# (target/classes for compile scope, target/test-classes for test scope), makes R for the app and
# every library package plus the resource apk with Debian's aapt, and writes Robolectric's test_config.
set -e
target="$1"
app_package="$2"
base=$(pwd)
aars="$target/aars"
framework=/usr/share/android-framework-res/framework-res.apk

for scope in compile test; do
    [ -d "$target/aar-files/$scope" ] || continue
    case $scope in compile) classes="$target/classes" ;; *) classes="$target/test-classes" ;; esac
    mkdir -p "$classes"
    for aar in "$target/aar-files/$scope"/*.aar; do
        dir="$aars/$scope/$(basename "$aar" .aar)"
        [ "$dir/.unpacked" -nt "$aar" ] && [ -d "$classes/META-INF" ] && continue
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$classes"
        done
        touch "$dir/.unpacked"
    done
done

# R for the app, for every library package with resources, and for the packages whose R the code
# imports without having one of its own (they point at the app's resources)
packages="com.velrito.share:com.otaliastudios.cameraview"
res_args="-S src/main/res"
for dir in "$aars"/compile/*; do
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    [ -d "$dir/res" ] && res_args="$res_args -S $dir/res"
done
mkdir -p "$target/generated-sources/r" "$target/merged-assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/merged-assets/"
aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml -I "$framework" $res_args \
    -A "$target/merged-assets" \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# aapt also writes Manifest.java for the app's permissions: the copy checked in under src/main/java is the one built
(cd "$target/generated-sources/r" && find . -name '*.java') | while read -r file; do
    if [ -f "src/main/java/$file" ]; then rm "$target/generated-sources/r/$file"; fi
done

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/merged-assets
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPS
