#!/bin/bash
# Called by Maven (generate-sources): fetches Capacitor's Android sources from npm, puts the
# AARs' classes on the class paths, and links all resources with Debian's aapt2 into the
# resource apk that Robolectric reads (target/test-classes/com/android/tools/test_config.properties).
set -e
shopt -s nullglob
cd "$(dirname "$0")"
version=$1
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt2 >/dev/null || [ ! -f $framework ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
if [ ! -d target/capacitor ]; then
  mkdir -p target/capacitor
  (cd target && npm pack -q @capacitor/android@$version >/dev/null && tar xzf capacitor-android-$version.tgz -C capacitor --strip-components=1)
fi
mkdir -p target/classes target/test-classes/com/android/tools target/res target/assets target/generated-sources/r
for aar in target/aar/*.aar target/aar-test/*.aar; do mkdir -p ${aar%.aar} && (cd ${aar%.aar} && jar xf ../$(basename $aar)); done
for jar in target/aar/*/classes.jar target/aar/*/libs/*.jar; do (cd target/classes && jar xf ../../$jar); done
for jar in target/aar-test/*/classes.jar; do (cd target/test-classes && jar xf ../../$jar); done
# Debian's framework-res (Android 10) has no android:lStar; core's styleable gets a local attr of the
# same field name instead, which nothing sets, as on platforms before it.
sed -i 's#"android:lStar"/>#"android_lStar" format="float"/>#' target/aar/core-*/res/values/values.xml
links=()
packages=com.getcapacitor.android
for dir in target/aar/*/; do
  [ -d $dir/res ] || continue
  aapt2 compile --dir $dir/res -o target/res/$(basename $dir).zip
  links+=(-R target/res/$(basename $dir).zip)
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
aapt2 compile --dir target/capacitor/capacitor/src/main/res -o target/res/capacitor.zip
aapt2 compile --dir src/main/res -o target/res/app.zip
cp -r target/capacitor/capacitor/src/main/assets/. src/main/assets/. target/assets/
# Android 10's framework has no remoteMessaging service type; Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="remoteMessaging"//' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt2 link -o target/app.apk -I $framework --manifest target/AndroidManifest.xml "${links[@]}" \
  -R target/res/capacitor.zip -R target/res/app.zip --auto-add-overlay --no-version-vectors \
  --java target/generated-sources/r --extra-packages $packages
# The app's own R is the hand-written src/main/java/jiff/myapp/R.java; public.xml keeps its ids.
rm -f target/generated-sources/r/jiff/myapp/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/target/app.apk
android_custom_package=jiff.myapp
END
