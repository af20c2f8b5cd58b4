#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (see pom.xml): their classes.jar and libs/*.jar
# go into target/classes (the test libraries' into target/test-classes). Then runs Debian's aapt
# over src/main/res and every AAR's res: writes the R classes of the app and of each library
# package that has resources (final ids), the resources package that Robolectric loads, and
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "android.sh: $framework is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
res=(-S src/main/res)
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
        rm -rf "$aar"
        unzip -q -o "$file" -d "$aar"
    fi
    case "$(basename "$aar")" in
        androidx.test.*|androidx.tracing.*) classes=$target/test-classes; test_only=1 ;;
        *) classes=$target/classes; test_only= ;;
    esac
    mkdir -p "$classes"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -q -o "$jar" -d "$classes" -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]; }  # 11: nothing but META-INF
    done
    [ -z "$test_only" ] || continue
    [ -d "$aar/res" ] || continue
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$framework" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tv.shou.android
EOT
