#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): opens the AARs that the dependency plugin
# copied, puts their classes on the class path, and links the app's and the libraries' resources
# with Debian's aapt into R classes and a resource package that Robolectric loads.
# Usage: aar.sh <project dir>
set -euo pipefail
P="$1"; T="$P/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rozpakuj() { # <folder of copied AARs> <classes folder>
  local zrodlo="$1" cel="$2"
  mkdir -p "$cel"
  for aar in "$zrodlo"/*/*.aar; do
    [ -e "$aar" ] || continue
    local d="${aar%.aar}"
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' -d "$cel"
    done
  done
  return 0
}
rozpakuj "$T/aar/main" "$T/classes"
rozpakuj "$T/aar/test" "$T/test-classes"

zasoby=(-S "$P/src/main/res"); pakiety=()
for d in "$T"/aar/main/*/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pakiety+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt1 knows neither aapt2's <id name="x"/> shorthand nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    zasoby+=(-S "$d/res")
  fi
done
mkdir -p "$T/generated-sources/aapt" "$T/assets" "$T/aapt"
# The API 29 framework has no "microphone" service type (API 30): aapt gets a copy without it.
sed 's/dataSync|microphone/dataSync/' "$P/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/aapt/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${zasoby[@]}" -A "$T/assets" --extra-packages "$(IFS=:; echo "${pakiety[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/mhphone.ap_"

# androidx.core reads ColorStateListItem_android_lStar for every colour-state list.
R="$T/generated-sources/aapt/androidx/core/R.java"
grep -q ColorStateListItem_android_lStar "$R" || sed -i -E \
  's#^([[:space:]]*)public static (final )?int ColorStateListItem_lStar *= *([^;]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' "$R"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<KONIEC
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$T/mhphone.ap_
android_merged_assets=$T/assets
android_custom_package=pl.elraren.mhphone
KONIEC
