#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to <build dir>/aars, puts their classes into
# <build dir>/classes, links the app's, the stand-ins' and the libraries' resources with Debian's
# aapt into <build dir>/resources.ap_ and R.java files, and writes the file through which
# Robolectric finds them.
set -e
T=${1:-target}
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/generated-sources/r $T/classes
S=(); P=(com.talvatia.translateLib)
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); mkdir -p $T/aar/$n; unzip -q -o "$a" -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes -x 'META-INF/*'
  # aapt 1 does not know the <id name="..."/> shorthand of newer AARs
  [ -d $T/aar/$n/res ] && find $T/aar/$n/res -name "*.xml" -path "*values*" -exec sed -i "s/<id name=\"\([^\"]*\)\"\/>/<item type=\"id\" name=\"\1\"\/>/" {} +
  if [ -d $T/aar/$n/res ]; then S+=(-S $T/aar/$n/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1)); fi
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
# One R.java per package (--extra-packages), all with the same ids. Sound assets stay uncompressed
# so that AssetManager.openFd reads them.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${S[@]}" \
  "${A[@]}" -0 mp3 -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages $(IFS=:; echo "${P[*]}")
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.talvatia.pay.saas\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
