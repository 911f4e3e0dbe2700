#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# gathers src/main/java less build-excludes.txt, unpacks the AARs that copy-dependencies
# left in target/aars, runs Debian's aapt for R and the resources APK, and writes the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk

# Sources: src/main/java less the files that don't compile yet
rm -rf "$target/included-sources"
cp -r "$base/src/main/java" "$target/included-sources"
{ grep -v -e "^#" -e "^\s*$" "$base/build-excludes.txt" || true; } | while read -r f; do
  rm -f "$target/included-sources/$f"
done

# AARs: classes into target/classes (tests' own into target/robolectric-classpath), res kept for aapt
unpack() { # aar, folder for its classes
  local dir="$target/aar/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    # aapt v1 reads neither <id name=".."/> in values nor format on android: attrs
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    fi
  fi
  mkdir -p "$2"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}
rm -rf "$target/robolectric-classpath"
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/robolectric-classpath"
done

# aapt: the app's resources with every AAR's, R for the app and each library package
res_args=(-S "$base/src/main/res") packages=(com.pelriza.searchlight.ui.view)
for aar in "$target"/aars/main/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# material 1.4.0's layouts name ids before they are declared
mkdir -p "$target/generated-res/values"
cat > "$target/generated-res/values/ids.xml" <<IDS
<resources>$(cat "$target"/aar/*/res/layout*/*.xml 2>/dev/null | grep -o '@id/[A-Za-z0-9_]*' | sort -u \
  | sed 's#@id/\(.*\)#<item type="id" name="\1"/>#' | tr -d '\n')</resources>
IDS
res_args+=(-S "$target/generated-res")
mkdir -p "$target/generated-sources/r" "$base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"

mkdir -p "$target/robolectric-classpath/com/android/tools"
cat > "$target/robolectric-classpath/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.pelriza.searchlight
CONF
