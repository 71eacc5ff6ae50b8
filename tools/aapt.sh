#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources): unpacks the AARs that Maven copied into target/aars
# and target/test-aars, puts their classes into target/classes (test AARs into target/test-classes),
# links the app's resources with every AAR's res/ through aapt (framework-res.apk given as $1),
# writes the libraries' R classes into target/r and tells Robolectric where the result lies.
set -e
T=target
rm -rf $T/aar $T/r
mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $a in $T/test-aars/*) out=$T/test-classes;; *) out=$T/classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
  done
done
res=() pkgs=
for d in $T/aars/*.aar; do
  d=$T/aar/$(basename "$d" .aar)
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$1" -F $T/resources.ap_ -J $T/r --custom-package androidx.core --extra-packages "${pkgs#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.marquee.android\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
