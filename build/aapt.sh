#!/bin/bash
# Unpacks each AAR beside itself and links the app's resources with theirs into target/resources.ap_,
# writing one R class for the app and a copy for each library package.
set -e
cd target
res=() pkgs=()
for a in aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  # attributes newer than the framework that aapt links against (API 29) are dropped; core's styleable keeps
  # its index for android:lStar under a local attribute, so that R.styleable.ColorStateListItem_android_lStar stands
  find "$d/res" -name '*.xml' -exec sed -i -E -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' -e '/android:lStar/d' {} +
  # aapt 1 rejects a format on a framework attribute, and an @id/ that no @+id/ declared before it
  find "$d/res" -name '*.xml' -exec sed -i -E -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# the code also names the app's R under the package of its shared module
pkgs+=(com.media.android.common)
rm -rf generated-sources/r; mkdir -p generated-sources/r
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
app=$(sed -n 's/^package \(.*\);/\1/p' generated-sources/r/R.java)
for p in "${pkgs[@]}"; do
  mkdir -p "generated-sources/r/${p//.//}"; sed "s/^package .*;/package $p;/" generated-sources/r/R.java > "generated-sources/r/${p//.//}/R.java"
done
mkdir -p "generated-sources/r/${app//.//}"; mv generated-sources/r/R.java "generated-sources/r/${app//.//}/R.java"
