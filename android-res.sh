#!/bin/sh
# Called by Maven (generate-sources) after maven-dependency-plugin copied every AAR to target/aar/.
# 1. unpacks each AAR; its classes.jar goes into target/classes (seen by javac and surefire);
# 2. compiles src/main/res + every AAR's res/ with Debian's aapt (v1) against the API 29 framework
#    into target/resources.ap_ (read by Robolectric) and R.java files (app + one per library package).
set -eu
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/generated-sources/r $T/classes
S="-S src/main/res"; P=""
for aar in $T/aar/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S="$S -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then P="$P${P:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"; fi
done
# Library resources are written for aapt2; make them acceptable to aapt v1 / API 29:
rm -rf $T/aars/*/res/*-v[3-9][0-9]*   # API 30+ qualifiers: android:windowSplashScreen* etc. unknown to API 29
find $T/aars -path '*/res/values*' -name '*.xml' | xargs -r sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
  -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
find $T/aars -path '*/res/*' ! -path '*/res/values*' -name '*.xml' | xargs -r sed -i 's#"@id/#"@+id/#g'
exec aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -I "$FW" \
  -A src/main/assets -J $T/generated-sources/r --extra-packages "$P" -F $T/resources.ap_
