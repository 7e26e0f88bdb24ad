#!/usr/bin/env bash
# Called by the build (pom.xml) with the folder of the AARs and the build directory: unpacks each
# AAR, puts its classes into the build's classes, and makes R and the resource APK with Debian's
# aapt from the app's and the libraries' resources.
set -euo pipefail
aars=$1 target=$2
cd "$(dirname "$0")"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/res" "$target/unpacked"
res=() packages=()
for file in "$aars"/*.aar; do
  name=$(basename "$file" .aar) aar=$target/unpacked/$name
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  [ -d "$aar/res" ] || continue
  # aapt 1 does not know <id name="x"/> in values
  rm -rf "$target/res/$name" && cp -r "$aar/res" "$target/res/$name"
  find "$target/res/$name" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$target/res/$name")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
