#!/bin/sh
# Makes the R classes of every R package (one id space) and the resource package that Robolectric
# loads, with Debian's aapt, from the res/, assets/ and AndroidManifest.xml beside the parts.
# Usage: resources.sh PARTS_DIR OUT_DIR FRAMEWORK_RES_APK [APP_MANIFEST]
# With APP_MANIFEST (the example app's), every part's manifest is merged into that one.
set -e
parts=$1; out=$2; fw=$3
main=${4:-$parts/002_garvevel/src/main/AndroidManifest.xml}
mkdir -p "$out/r" "$out/assets"
# The main manifest (core's, unless an app's is given) takes in what the others declare.
merged=$out/AndroidManifest.xml
extra=$out/manifest-extra.xml
top=$out/manifest-top.xml
: > "$extra"
: > "$top"
packages=""
for m in "$parts"/0*/src/main/AndroidManifest.xml; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1)
  [ "$m" = "$main" ] && continue
  packages="$packages:$pkg"
  sed -n '/<application/,/<\/application>/p' "$m" | sed '/<application/d;/<\/application>/d' >> "$extra"
  # Permissions, queries and the like: what stands outside <application>, less <uses-sdk>.
  awk 'state == 0 && /<manifest/ { state = 1 }
       state == 1 { if (/>/) state = 2; next }
       /<application/ { app = 1 }
       app { if (/<\/application>/) app = 0; next }
       /<\/manifest>|<uses-sdk/ { next }
       state == 2 { print }' "$m" >> "$top"
done
sed -e "/<application/e cat $top" -e "/<\/application>/e cat $extra" "$main" > "$merged"
set --
for r in "$parts"/0*/src/main/res; do [ -d "$r" ] && set -- "$@" -S "$r"; done
# The AARs' resources and R packages, taken out by aars/extract.sh.
aar_res=$parts/aars/target/aar-res
for r in "$aar_res"/*/res; do [ -d "$r" ] && set -- "$@" -S "$r"; done
for pkg in $(cat "$aar_res/packages.txt" 2>/dev/null); do packages="$packages:$pkg"; done
for a in "$parts"/0*/src/main/assets; do [ -d "$a" ] && cp -r "$a"/. "$out/assets/"; done
aapt package -f -m --auto-add-overlay -M "$merged" "$@" -A "$out/assets" -I "$fw" \
  -J "$out/r" ${packages:+--extra-packages "${packages#:}"} -F "$out/resources.ap_"
