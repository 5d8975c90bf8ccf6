#!/usr/bin/env bash
# Puts the AARs' classes on the class path and packages the app's resources with aapt2,
# keeping the ids that the committed R.java holds.
# Usage: android-resources.sh FRAMEWORK_RES_APK [BUILD_DIR]
set -euo pipefail
cd "$(dirname "$0")/.."
fw=$1
out=${2:-target}
pkg=com.dormevik.dormevik
mkdir -p "$out/classes" "$out/aapt2" "$out/aar-x" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

# 1. AAR classes and compiled AAR resources (once per AAR).
extra=(); links=(); assets=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || true; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then aapt2 compile --dir "$dir/res" -o "$out/aapt2/$name.zip"; fi
  fi
  [ -f "$out/aapt2/$name.zip" ] && links+=(-R "$out/aapt2/$name.zip")
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    extra+=("$p")
  fi
done

# 2. Skip the link when nothing changed since the last one.
stamp="$out/resources.ap_"
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/java/com/dormevik/dormevik/R.java "$out/aar" "$0" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi

# 3. android:attr/lStar (API 31) for androidx.core, on top of the API 29 framework-res.
if [ ! -f "$out/fw-ext.apk" ]; then
  mkdir -p "$out/fw-ext/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/fw-ext/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$out/fw-ext/res/values/values.xml"
  aapt package -x -f -M "$out/fw-ext/AndroidManifest.xml" -S "$out/fw-ext/res" -I "$fw" -F "$out/fw-ext.apk"
fi

# 4. Stable ids from the committed R.java (a style's '_' is the '.' of its name).
awk -v pkg=$pkg '
  /static final class [a-z]+ / { type = $5 }
  /public static int [A-Za-z0-9_]+ = 0x/ { name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    if (type != "styleable") print pkg ":" type "/" name " = " id }' \
  src/main/java/com/dormevik/dormevik/R.java > "$out/stable-ids.txt"

# 5. Compile and link.
aapt2 compile --dir src/main/res -o "$out/aapt2/app.zip"
rm -rf "$out/r-gen" && mkdir -p "$out/r-gen"
aapt2 link -o "$stamp" --manifest src/main/AndroidManifest.xml -I "$fw" -I "$out/fw-ext.apk" \
  --auto-add-overlay "${links[@]}" -R "$out/aapt2/app.zip" --stable-ids "$out/stable-ids.txt" \
  --java "$out/r-gen" --extra-packages "$(IFS=:; echo "${extra[*]}")" "${assets[@]}"
rm -f "$out/r-gen/${pkg//.//}/R.java"
rm -rf "$out/generated-sources/r" && cp -r "$out/r-gen" "$out/generated-sources/r"
echo "android_resource_apk=$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
