#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): does what the Android Gradle plugin would do.
# 1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (runtime AARs) or
#    target/test-classes (test-only AARs), keeping every *.kotlin_module and META-INF/services file.
# 2. Builds the resource table and every R class with aapt (R of the app in ru.norveza.core).
# 3. Writes the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar/x/$name
  unzip -qo "$aar" -d "$x"
  if [ -e "$t/aar/main/$name.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] || continue
    j=$x/unpacked
    rm -rf "$j" && mkdir -p "$j" && unzip -qo "$jar" -d "$j"
    for m in "$j"/META-INF/*.kotlin_module; do
      [ -f "$m" ] && mv "$m" "$j/META-INF/$name-$(basename "$jar" .jar)-$(basename "$m")"
    done
    if [ -d "$j/META-INF/services" ]; then
      mkdir -p "$out/META-INF/services"
      for s in "$j"/META-INF/services/*; do cat "$s" >> "$out/META-INF/services/$(basename "$s")"; echo >> "$out/META-INF/services/$(basename "$s")"; done
      rm -rf "$j/META-INF/services"
    fi
    cp -r "$j"/. "$out"/
  done
  if [ "$out" = "$t/classes" ] && [ -d "$x/res" ]; then
    # aapt 10 reads neither <id name="x"/> nor an attr named android:lStar.
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --custom-package ru.norveza.core --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=ru.norveza.client
PROPS
