#!/usr/bin/env bash
# Run by the Maven build (generate-sources) after the AARs are copied to target/aar: unpacks each
# AAR, puts its classes into target/classes, compiles the app's resources with the AARs' ones by
# Debian's aapt against the API 29 framework into target/resources.ap_, and writes the libraries'
# R classes to target/generated-sources/r. The app's own R.java is the committed one.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/generated-sources/r $t/ids
mkdir -p $t/aar-x $t/generated-sources/r $t/ids/values $t/classes
res=()
pkgs=()
for aar in $t/aar/*/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # aapt v1 can't read <id name=".."/> nor a format on an android: attr in a declare-styleable
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# aapt v1 knows an id only once it has met @+id in file order: declare them all up front
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $t/aar-x/*/res | sort -u |
    sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > $t/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -S $t/ids \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
rm -f $t/generated-sources/r/com/syvodex/app/R.java
