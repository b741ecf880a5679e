#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aar, puts their classes on the class path, and builds with Debian's aapt the resource
# apk that Robolectric reads and the libraries' R classes (target/gen).
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
pkgs=com.getcapacitor.android
res=()
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # aapt 1 knows no <id> tag
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
# framework-res.apk is API 29: a side apk declares android:lStar (API 31) with its SDK id.
mkdir -p lstar/res/values gen
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res -S $cap/res "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I lstar.apk \
  -J gen -F app.apk --extra-packages "$pkgs"
# The app's R is src/main/java/com/renlanix/team/R.java.
rm gen/com/renlanix/team/R.java
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.renlanix.team\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
