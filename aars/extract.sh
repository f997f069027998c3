#!/bin/sh
# Takes what the build needs out of each AAR in AAR_DIR: the classes (into CLASSES_DIR) and the
# resources (into RES_DIR/<aar>/res). The packages of the AARs whose code reads an R class go into
# RES_DIR/packages.txt: sdk/resources.sh makes those R classes with the project's own.
# Debian's aapt is older than these AARs: it wants <item type="id"> for <id>, and its framework
# has no android:lStar (API 31), so that attribute is dropped from the AARs' styleables.
# Usage: extract.sh AAR_DIR CLASSES_DIR RES_DIR
set -e
aars=$1; classes=$2; res=$3
mkdir -p "$classes" "$res"
: > "$res/packages.txt"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -p "$aar" classes.jar > "$aar.jar"
  unzip -qo "$aar.jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
  if unzip -l "$aar" | grep -q ' res/'; then
    rm -rf "$res/$name"
    unzip -qo "$aar" 'res/*' -d "$res/$name"
    find "$res/$name/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
  fi
  if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
    unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1 >> "$res/packages.txt"
  fi
done
