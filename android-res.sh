#!/usr/bin/env bash
# Android bits Maven can't do, run by exec-maven-plugin in generate-sources:
#  1. unpack the AARs that maven-dependency-plugin copied to $BUILD/aar/<scope>/*.aar
#  2. put each AAR's classes.jar + libs/*.jar on the class path by extracting them into
#     $BUILD/classes (compile/provided AARs) or $BUILD/test-classes (test/runtime AARs)
#  3. compile app res + every AAR's res with Debian's aapt: R.java for the app package,
#     every library package and the in-app "driver" package, plus a resources apk
#  4. write com/android/tools/test_config.properties for Robolectric
# Usage: android-res.sh BASEDIR BUILDDIR
set -euo pipefail
BASE=$1
BUILD=$2
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
EXTRA_PACKAGES="ru.obvonex.drivers10.fptr"   # in-app R packages besides the manifest's
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES_APK=$BUILD/resources.ap_
GEN=$BUILD/generated-sources/r

command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] ||
  { echo "android-res.sh: needs 'apt-get install aapt android-framework-res unzip'" >&2; exit 1; }

unpack() { # $1: dir of *.aar   $2: where their classes go
  local aar dir jar
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
  done
  return 0
}
for scope in compile provided system; do unpack "$BUILD/aar/$scope" "$BUILD/classes"; done
for scope in runtime test; do unpack "$BUILD/aar/$scope" "$BUILD/test-classes"; done

# Library res dirs, highest priority first (aapt: leftmost -S wins). An AAR's R.txt lists
# its own and all its dependencies' resources, so "bigger R.txt first" puts every library
# before the libraries it depends on.
res_args=(-S "$BASE/src/main/res")
packages=$EXTRA_PACKAGES
while read -r _ dir; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case ":$packages:" in *":$pkg:"*) ;; *) packages=$packages:$pkg ;; esac
done < <(for d in "$BUILD"/aar/{compile,provided,system}/*/; do
           [ -s "$d/R.txt" ] && echo "$(wc -l < "$d/R.txt") ${d%/}"
         done | sort -rn)

asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")

rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$packages" \
  -J "$GEN" -F "$RES_APK"

mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$RES_APK
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
PROPS
