#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (pom.xml): unpacks the AARs that Maven copied, writes their
# class paths, copies the app's sources without those in build/excluded.txt, and runs Debian's aapt
# for R.java, the resources package and Robolectric's test_config.properties.
set -euo pipefail
base="$1"; target="$2"; pkg="$3"
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = main|test
  local out="$target/aar/$1" cp=""
  rm -rf "$out"; mkdir -p "$out"
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir="$out/$(basename "$aar" .aar)"
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$jar" ] && cp="$cp${cp:+:}$jar"; done
  done
  printf '%s' "$cp" > "$target/aar-$1.classpath"
}
unpack main
unpack test

# Sources: src/main/java less the files named in build/excluded.txt (paths below src/main/java)
rm -rf "$target/app-src"; cp -r "$base/src/main/java" "$target/app-src"
if [ -f "$base/build/excluded.txt" ]; then
  grep -v '^\s*#' "$base/build/excluded.txt" | while read -r f; do [ -n "$f" ] && rm -f "$target/app-src/$f"; done
fi

# R for the app and every library package; the app's res comes first so it wins
gen="$target/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen"
args=(-S "$base/src/main/res"); pkgs=""
for dir in "$target"/aar/main/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$pkg" ] && pkgs="$pkgs${pkgs:+:}$p"
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$pkgs" -F "$target/resources.ap_"
# The project keeps its own Manifest class
rm -f "$gen/${pkg//.//}/Manifest.java"

conf="$target/robolectric-config/com/android/tools"; mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
