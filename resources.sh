#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aars,
# puts their classes on the class paths and links all resources with Debian's aapt into
# target/resources.ap_, with the R classes of Capacitor and androidx in target/generated-sources/aapt.
set -e
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/generated-sources/aapt
rm -rf target/aar target/assets "$out"
mkdir -p target/aar target/assets target/classes target/test-classes "$out"
res=(-S src/main/res -S "$capacitor/res")
for scope in main test; do
  classes=target/classes; [ "$scope" = test ] && classes=target/test-classes
  for aar in target/aars/$scope/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # framework-res is API 29: it has no android:lStar; and aapt wants ids as items.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e '/android:lStar/d' -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$dir/res")
    fi
  done
done
cp -r "$capacitor/assets/." target/assets
[ -d src/main/assets ] && cp -r src/main/assets/. target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets -J "$out" \
  -F target/resources.ap_ --custom-package com.getcapacitor.android --extra-packages \
  androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
# androidx.core reads this index from SDK 31 on; it stands where the lStar attribute now is.
sed -i -E 's#^([[:space:]]*)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' \
  "$out/androidx/core/R.java"
