#!/usr/bin/env bash
# Puts the AndroidX/Material AARs' classes on the class paths and makes R with Debian's aapt.
# Called by Maven at generate-sources, from the project's root, after copy-dependencies has put
# the AARs under target/aar/<scope>/.
set -euo pipefail
T=target
X=$T/aar-x
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=()
for scope in compile test; do
    [ -d "$T/aar/$scope" ] || continue
    out=$T/classes
    [ "$scope" = test ] && out=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        d=$X/$name
        unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
        for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
        if [ "$scope" = compile ] && [ -d "$d/res" ]; then
            # aapt1 does not take the aapt2 shorthand <id name="x"/>
            { grep -rlE "<id name=" "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
            res_args+=(-S "$d/res")
        fi
    done
done
extra=androidx.appcompat:androidx.appcompat.resources:com.google.android.material:androidx.preference
extra=$extra:androidx.core:androidx.fragment:androidx.recyclerview:androidx.coordinatorlayout
extra=$extra:androidx.cardview:androidx.transition:androidx.viewpager2:androidx.media
extra=$extra:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" "${assets[@]}" \
    -J "$T/generated-sources/r" -F "$T/res.ap_"
