#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AAR and apklib libraries that
# maven-dependency-plugin copied to target/libraries, then runs Debian's aapt to make R.java and
# the resource apk that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
target="$root/target"
libs="$target/libraries"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" \
    "$target/generated-sources/apklib" "$target/generated-sources/r"

res_args=()
packages=()
for lib in "$libs"/*.aar "$libs"/*.apklib; do
    name=$(basename "$lib")
    dir="$libs/unpacked/${name%.*}"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$lib" -d "$dir"
    classes="$target/classes"
    case "$name" in androidx.test.*) classes="$target/test-classes" ;; esac
    case "$name" in
        *.apklib)
            # its bundled libs/android-support-v4.jar is left out: support-v4 28.0.0 serves it
            cp -r "$dir"/src/. "$target/generated-sources/apklib/"
            ;;
        *)
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
            done
            ;;
    esac
    case "$name" in
        com.actionbarsherlock.*|androidx.test.*)
            # ActionBarSherlock takes its native path on this SDK and needs no resources
            continue
            ;;
    esac
    if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -n 1)" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

# Against android-all 35 this private method clashes with a platform one of the same name
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
    "$target/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=pl.obnoria.trailoffroadtoolset
EOF
