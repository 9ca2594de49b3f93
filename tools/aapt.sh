#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) as: tools/aapt.sh <basedir> <build-dir>
# (it also clears <build-dir>/main-src, which maven-resources-plugin then stages from src/main/java)
# 1. unpacks each AAR that maven-dependency-plugin copied to <build-dir>/aars (main) and <build-dir>/aars-test (tests),
# 2. puts the AAR classes on the class path by extracting classes.jar (and libs/*.jar) into target/classes or target/test-classes,
# 3. compiles the app's and the AARs' resources with Debian's aapt against the API-29 framework-res.apk:
#    R.java for the app and for every library package that has resources, plus the resource apk Robolectric loads.
set -euo pipefail
basedir=$1 build=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$build/generated-sources/aapt
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "needs Debian's aapt and framework-res.apk: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$gen" "$build/main-src"  # aapt never deletes an R.java it no longer generates; main-src is staged anew
mkdir -p "$build/classes" "$build/test-classes" "$gen"

if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }    # fast
else x() { (cd "$2" && jar xf "$1"); }; fi                           # JDK fallback

unpack() { # <aar> <classes-dir>: unzip the AAR next to itself, then its jars into the classes dir
  local aar=$1 classes=$2 dir=${1%.aar} jar
  rm -rf "$dir" && mkdir -p "$dir"
  x "$aar" "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then x "$jar" "$classes"; fi
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
}

res=(-S "$basedir/src/main/res")   # the app's own resources come first and win
pkgs=()
for aar in "$build"/aars/*.aar; do
  unpack "$aar" "$build/classes"
  dir=${aar%.aar}
  if [ -d "$dir/res" ]; then
    # aapt2 shorthand <id name="x"/> (lifecycle >= 2.3, savedstate >= 1.1) -> aapt1's <item type="id" name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
for aar in "$build"/aars-test/*.aar; do
  if [ -f "$aar" ]; then unpack "$aar" "$build/test-classes"; fi
done

assets=()
if [ -d "$basedir/src/main/assets" ]; then assets=(-A "$basedir/src/main/assets"); fi

extra=$(printf '%s\n' "${pkgs[@]}" com.realsil.sdk.dfu.quality com.realsil.sdk.dfu.support app | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -I "$framework" \
  -M "$basedir/src/main/AndroidManifest.xml" \
  "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$build/app-res.apk"
echo "aapt: ${#pkgs[@]} library packages, R.java in $gen, resources in $build/app-res.apk"
