#!/bin/bash
# Run by Maven: unpacks the AARs' classes into target/classes, links all resources with aapt.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] || continue
  # Debian's framework-res predates API 31.
  rm -rf $d/res/*-v3[1-9]*
  find $d/res -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S $d/res)
  pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
done
mkdir -p assets gen
cp -r ../src/main/assets/. $cap/assets/. assets/
sed 's/android:dataExtractionRules="[^"]*"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f --auto-add-overlay -m -J gen -F res.apk -M AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
