#!/usr/bin/env bash
# Compiles src/main/res and every unpacked AAR's res with Debian's aapt into constant R classes
# (the app's package and each AAR's) and the resources package that Robolectric loads; unpacks the
# AARs (copied to target/aar by Maven), their classes into target/classes, and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r"
res=(-S src/main/res)
packages=()
for file in "$out"/aar/*.aar; do
	aar="${file%.aar}"
	[ -d "$aar" ] || unzip -qo "$file" -d "$aar"
	[ -d "$aar/res" ] && res+=(-S "$aar/res")
	[ -f "$aar/classes.jar" ] && (cd "$out/classes" && jar xf "$top/$aar/classes.jar")
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
	[ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
	-A src/main/assets -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/$out/resources.ap_
android_custom_package=com.briravex.notificationsmanager2
PROPS
