#!/usr/bin/env bash
# Called by the pom (maven-antrun-plugin, phase generate-sources).
#  1. unpacks each AAR that maven-dependency-plugin copied (AAR_FILES, AAR_TEST_FILES) into a
#     folder of its own (AAR_DIR/<groupId>.<artifactId>/, AAR_TEST_DIR/...);
#  2. runs Debian's aapt (v1) over the app's res/ and the res/ of every unpacked main AAR:
#     - R.java for the app package and for every AAR package whose R.txt lists symbols
#       (library classes read their own R, e.g. android.support.v7.appcompat.R, and no AAR ships it);
#     - the linked resource apk that Robolectric loads (android_resource_apk in test_config.properties).
# Environment (set by the pom): JAR AAPT FRAMEWORK_RES MANIFEST APP_RES AAR_FILES AAR_DIR
#                               AAR_TEST_FILES AAR_TEST_DIR R_DIR RES_APK
set -euo pipefail
export LC_ALL=C  # stable glob and sort order

command -v "$AAPT" >/dev/null || { echo "android-resources.sh: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-resources.sh: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # <folder of .aar files> <destination>
  rm -rf "$2"; mkdir -p "$2"
  [ -d "$1" ] || return 0
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$2/$(basename "$aar" .aar)"
    mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$aar")
  done
}
unpack "$AAR_FILES" "$AAR_DIR"
unpack "$AAR_TEST_FILES" "$AAR_TEST_DIR"

# -S order: aapt takes "the first match found (left to right)", so the app's res/ comes first.
res_args=(-S "$APP_RES")
pkgs=()
for d in "$AAR_DIR"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$R_DIR"; mkdir -p "$R_DIR" "$(dirname "$RES_APK")"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$R_DIR" \
  -F "$RES_APK"
