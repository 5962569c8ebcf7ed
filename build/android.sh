#!/usr/bin/env bash
# Build step for the Maven build (see pom.xml): unpacks the AARs that Maven copied into target/,
# puts their classes on the class path and, for "main", compiles the resources with Debian's aapt.
set -euo pipefail
t=$1
mode=$2
if [ "$mode" = test ]; then
  mkdir -p $t/test-classes
  for a in $t/test-aar-files/*.aar; do
    [ -e "$a" ] || continue
    d=$t/test-aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/test-classes -x 'META-INF/*'
  done
  exit 0
fi
fw=$3
mkdir -p $t/classes $t/generated-sources/r
if [ ! -f $t/aar/.done ] || [ -n "$(find $t/aar-files -newer $t/aar/.done)" ]; then
  rm -rf $t/aar; mkdir -p $t/aar
  for a in $t/aar-files/*.aar; do
    d=$t/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
      # aapt v1 is stricter than aapt2: rewrite what it can't read
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
      find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  done
  touch $t/aar/.done
fi
args=() pkgs=()
for d in $t/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  # an R class only for the packages whose code reads it (each R holds the whole table)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$(unzip -p "$d/classes.jar" 2>/dev/null | grep -ac "${p//.//}/R\\$")" != 0 ] && pkgs+=("$p")
  fi
done
pkgs+=(com.welsavel.signinwithapplebutton)  # the app's own second package (sign-in-with-Apple button)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --max-res-version 29 \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" -I "$fw" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
