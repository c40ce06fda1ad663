#!/bin/bash
# Android resource step of the Maven build (Maven has no Android plugin here):
# unpacks the AARs that Maven resolved, puts their classes on the class path,
# writes the final manifest and runs Debian's aapt over the app's and the AARs'
# resources into target/app.ap_, with the libraries' R classes as sources.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
main="$base/src/main"
aar="$target/aar"
list="$(tr ':' '\n' < "$target/aars.txt" | sort)"
if [ "$(cat "$aar/list.txt" 2>/dev/null)" != "$list" ]; then
  rm -rf "$aar" "$target/classes"
  mkdir -p "$aar" "$target/classes"
  for file in $list; do
    dir="$aar/$(basename "$file" .aar)"
    unzip -qo "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"; fi
    done
    # aapt v1 reads no <id name="x"/> in a values file.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
  echo "$list" > "$aar/list.txt"
fi
app_id="$(sed -n 's/.*APPLICATION_ID = "\(.*\)";/\1/p' "$main/java/com/valberix/drive/BuildConfig.java")"
mkdir -p "$target/manifest"
sed -e "s/package=\"com.valberix.drive\"/package=\"$app_id\"/" -e "s/\${applicationId}/$app_id/g" \
  "$main/AndroidManifest.xml" > "$target/manifest/AndroidManifest.xml"
res=(-S "$main/res")
packages=()
for dir in "$aar"/*/; do
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -f "$dir/AndroidManifest.xml" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$target/manifest/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$main/assets" \
  --custom-package com.valberix.drive --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/app.ap_"
# The hand-written R.java stays the app's R: its ids must be the ones aapt gave.
for entry in $(sed -n 's/.*int \([A-Za-z_]*\) = \([0-9]*\);/\1=\2/p' "$main/java/com/valberix/drive/R.java"); do
  name="${entry%=*}"; id="$(printf '0x%08x' "${entry#*=}")"
  grep -q "int $name=$id;" "$gen/com/valberix/drive/R.java" || { echo "R.java id drift: $name $id"; exit 1; }
done
rm "$gen/com/valberix/drive/R.java"
