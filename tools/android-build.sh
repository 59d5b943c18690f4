#!/usr/bin/env bash
# Android part of the Maven build (run by the pom in generate-sources):
#  1. unpacks each AAR and puts the classes of every unpacked AAR on the class path (target/classes; androidx.test's
#     into target/test-classes), since Maven itself keeps AARs off the class path;
#  2. runs Debian's aapt over src/main/res and the AARs' res: R classes into target/generated-sources/r
#     and the resources apk that Robolectric reads through test_config.properties.
set -euo pipefail
base=$1
target=$base/target
aars=$target/aars
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" \
    "$target/generated-test-resources/com/android/tools"
# Each AAR (copied by the pom, by group and artifact) is unpacked beside itself.
while IFS= read -r aar; do
    out=${aar%.aar}
    [ -d "$out" ] || { mkdir -p "$out" && (cd "$out" && jar xf "$aar"); }
done < <(find "$aars" -name '*.aar')
res_args=()
packages=()
while IFS= read -r dir; do
    case $dir in */androidx/test/*) dest=$target/test-classes ;; *) dest=$target/classes ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$dest" && jar xf "$jar" && rm -rf META-INF)
    done
    case $dir in */androidx/test/*) continue ;; esac
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done < <(find "$aars" -name AndroidManifest.xml -printf '%h\n' | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -I "$fw" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
# The app keeps its own hand-written Manifest class.
rm -f "$target/generated-sources/r/com/zalvono/DSdownload/Manifest.java"

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalvono.DSdownload
PROPS
