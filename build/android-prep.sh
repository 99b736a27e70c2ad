#!/usr/bin/env bash
# Prepares what the Android Gradle plugin would: unpacks the AARs' classes onto the class paths,
# packages the app's and the libraries' resources with Debian's aapt (R classes + resource APK for
# Robolectric) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = folder of .aar files, $2 = classes output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    x="$T/aar-x/$(basename "$aar" .aar)"
    if [ ! -d "$x" ]; then mkdir -p "$x"; unzip -q -o "$aar" -d "$x"; fi
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] || continue
      # exit code 11: none of the excluded names is in this jar
      unzip -qq -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
    done
  done
  return 0
}
if [ ! -f "$T/aar-x/.unpacked" ] || [ ! -d "$T/classes/androidx" ]; then
  mkdir -p "$T/classes" "$T/test-classes"
  unpack "$T/aar/main" "$T/classes"
  unpack "$T/aar/test" "$T/test-classes"
  touch "$T/aar-x/.unpacked"
fi

# Library resources that the libraries' code reads at run time (their R classes).
RES_ARGS=() PKGS=()
rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"
for x in "$T"/aar-x/*/; do
  [ -s "$x/R.txt" ] && [ -d "$x/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ "$pkg" = androidx.fragment ] && continue   # its R.java ships with the sources
  r="$T/aar-res/$(basename "$x")"
  cp -r "$x/res" "$r"
  find "$r" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  RES_ARGS+=(-S "$r"); PKGS+=("$pkg")
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/app.apk" -J "$T/generated-sources/r"
rm -f "$T/generated-sources/r/com/lanvovia/scanner/R.java"   # the app's R.java ships with the sources
CORE_R="$T/generated-sources/r/androidx/core/R.java"
[ -f "$CORE_R" ] && sed -i 's|\(public static final int ColorStateListItem_lStar=\)\([^;]*\);|&\n    public static final int ColorStateListItem_android_lStar=\2;|' "$CORE_R"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.lanvovia.scanner
PROPS
