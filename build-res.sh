#!/bin/bash
# Run by exec-maven-plugin in generate-sources: build-res.sh <basedir> <app package>. AARs are in target/aar{,-test}.
set -euo pipefail
BASE="$1"; PKG="$2"; T="$BASE/target"; FW=/usr/share/android-framework-res/framework-res.apk
X="$T/aar-exploded"; GEN="$T/generated-sources/r"; APPRES="$T/app-res"; FWX="$T/fwx"
rm -rf "$X" "$GEN" "$APPRES" "$FWX"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$FWX/res/values"
# aapt v1 rejects forward id references (@id/x used before @+id/x is seen): make every reference declaring
fix_id_refs() { find "$1" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'; }
# aapt v1 has no "navigation" resource type: stage the app res with navigation/*.xml as xml/*.xml, @navigation/ -> @xml/
cp -r "$BASE/src/main/res" "$APPRES"
if [ -d "$APPRES/navigation" ]; then
  mkdir -p "$APPRES/xml"; mv "$APPRES"/navigation/*.xml "$APPRES/xml/"; rmdir "$APPRES/navigation"
  grep -rl '@navigation/' "$APPRES" | xargs -r sed -i 's#@navigation/#@xml/#g'
fi
fix_id_refs "$APPRES"
RES_ARGS=(-S "$APPRES"); PKGS=("com.zallalor.electronics.permessi_core")        # first -S wins: app res override library res
unpack() { # $1 aar, $2 class dir -> sets D
  D="$X/$(basename "$1" .aar)"; mkdir -p "$D"; unzip -q -o "$1" -d "$D"
  for j in "$D"/classes.jar "$D"/libs/*.jar; do   # whole jar, META-INF/*.kotlin_module included (top-level funs)
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
}
for aar in "$T"/aar/*.aar; do
  unpack "$aar" "$T/classes"
  if [ -d "$D/res" ] && [ -n "$(ls -A "$D/res")" ]; then
    # AAR res is written for aapt2; aapt v1 wants <item type="id"> for <id>, and no format= on android: attrs
    find "$D/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
    fix_id_refs "$D/res"; RES_ARGS+=(-S "$D/res")
  fi
  # an R class in every library package whose classes reference their own R
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$D/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ -f "$D/classes.jar" ] && unzip -p "$D/classes.jar" | grep -acF "${p//.//}/R\$" >/dev/null; then PKGS+=("$p"); fi
done
for aar in "$T"/aar-test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/test-classes"; done
# android:lStar (API 31, declared by androidx.core >= 1.6) is unknown to API 29's framework-res.apk: declare it with
# its real public id (android.R.attr.lStar = 0x01010647 in android-all 15) in a tiny extra "android" package
# (aapt -x => package id 0x01) and pass that as a second -I. It only resolves the name; nothing of it is packaged.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FWX/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$FWX/res/values/values.xml"
aapt package -f -x -M "$FWX/AndroidManifest.xml" -S "$FWX/res" -F "$FWX/fwx.apk"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -I "$FW" -I "$FWX/fwx.apk" -J "$GEN" --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" \
  -F "$T/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)   # ~120 "entry count inconsistent" warnings from fwx.apk
find "$GEN" -name R.java -print0 | xargs -0 sed -i '/^ *\/\*\*/,/\*\//d'   # drop aapt's javadoc: most of R.java's bulk
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
