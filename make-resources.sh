#!/bin/sh
# Build step (called by Maven in generate-sources): unpacks the AARs, merges the assets, and runs
# Debian's aapt to make R.java and target/resources.ap_, then tells Robolectric where they are.
set -e
T=target
mkdir -p $T/generated-sources/r $T/classes $T/assets $T/rconfig/com/android/tools
for a in fb v4 gmsbase gmsbasement monitor; do
    mkdir -p $T/aar/$a && (cd $T/aar/$a && jar xf ../$a.aar)
done
(cd $T/classes && for a in fb v4 gmsbase gmsbasement; do jar xf ../aar/$a/classes.jar; done \
    && jar xf ../aar/v4/libs/internal_impl-21.0.3.jar && rm -rf META-INF)
cp -r src/main/assets/. stubs/assets/. $T/assets/
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
    -S $T/aar/fb/res -S $T/aar/gmsbasement/res -S $T/aar/gmsbase/res --auto-add-overlay \
    --extra-packages com.facebook.android:com.google.android.gms -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.cyrotro.picplaypost.china\n" \
    "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/assets" > $T/rconfig/com/android/tools/test_config.properties
