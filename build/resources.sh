#!/usr/bin/env bash
# Makes R (app and libraries) and the resource package with Debian's aapt, and unpacks the
# classes of every AAR onto the class paths. Called by Maven in generate-sources.
set -e
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for a in $T/aar-files/*.aar; do
  name=$(basename "$a" .aar); d=$T/aars/$name
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
  case "$name" in
    monitor-*|espresso-idling-resource-*) dest=$T/test-classes ;;
    *) dest=$T/classes ;;
  esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  if [ -d "$d/res" ] && [ "$dest" = "$T/classes" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
top=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/$T/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.galdarix.soundpop
PROPS
