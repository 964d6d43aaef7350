#!/usr/bin/env bash
# Called by Maven (generate-sources) once the AARs are copied to target/aars: unpacks them, puts
# their classes on the class path (target/classes), and makes R.java and target/resources.apk with
# Debian's aapt from src/main/res, src/main/assets and the libraries' res.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=()
for f in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$t/classes" && jar xf "$j"); fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows no <id name="x"/>, which aapt2 accepts.
        find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.apk" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
