#!/usr/bin/env bash
# Unpacks the support library's AARs (copied by maven-dependency-plugin) and makes R with aapt.
# Args: aars-dir classes-dir test-classes-dir generated-sources-dir resources-apk framework-res basedir
set -euo pipefail
aars=$1 classes=$2 testclasses=$3 gen=$4 apk=$5 framework=$6 base=$7
mkdir -p "$classes" "$testclasses" "$gen"
res_args=() packages=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    scope=$(basename "$(dirname "$aar")")
    # A test-scoped AAR that main also has is unpacked once, with main.
    [ "$scope" = test ] && [ -f "$aars/main/$name.aar" ] && continue
    dir="$aars/unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    fi
    out=$classes; [ "$scope" = test ] && out=$testclasses
    [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
manifest="$base/src/main/AndroidManifest.xml"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    --auto-add-overlay --extra-packages "$extra" -I "$framework" -J "$gen" -F "$apk"
# Robolectric finds the app's resources through this file on the test class path.
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$apk
android_merged_manifest=$manifest
android_custom_package=com.quavebex.ritas
PROPS
