#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that Maven copied into target/aars,
# puts their classes on the class path (target/classes, test-only ones in target/test-classes),
# makes R with Debian's aapt from the app's res and each AAR's res, and writes the
# test_config.properties through which Robolectric finds the app's resources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$root/src/main/assets" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"
resargs=()
pkgs=()
unpack() { # aar, class output folder
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null
    done
    # Debian's aapt (Android 10) rejects the short <id/> form, a format on android: attributes
    # and forward references to ids; rewrite them to forms it takes.
    if [ -d "$dir/res/values" ]; then
      sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "$dir"/res/values/*.xml
    fi
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done
# SmartRefreshLayout is served only in its Support Library build: rename its references to AndroidX.
srl=$t/classes/com/scwang/smart/refresh
if [ -d "$srl" ] && [ ! -f "$t/aar/.jetified" ]; then
  m2=${MAVEN_REPO:-$HOME/.m2/repository}/org/ow2/asm
  asm=$(ls "$m2"/asm/9.*/asm-9.*.jar | grep -v -e -sources -e -javadoc | sort -V | tail -1)
  asmc=$(ls "$m2"/asm-commons/9.*/asm-commons-9.*.jar | grep -v -e -sources -e -javadoc | sort -V | tail -1)
  java -cp "$asm:$asmc" "$root/build/Jetify.java" "$srl"
  touch "$t/aar/.jetified"
fi
# Two files of res/values defining one name is a mistake aapt lets pass: stop the build on it.
python3 - "$root/src/main/res" <<'PY'
import collections, glob, re, sys
seen = collections.defaultdict(list)
for f in glob.glob(sys.argv[1] + "/values*/*.xml"):
    body = re.sub(r"<style\b.*?</style>", lambda m: m.group(0)[:m.group(0).index(">") + 1], open(f).read(), flags=re.S)
    for kind, name in re.findall(r'<(string|color|dimen|style|string-array|integer-array|array|integer|bool)\s+name="([^"]+)"', body):
        seen[(f.split("/")[-2], kind, name)].append(f.split("/")[-1])
dups = {k: v for k, v in seen.items() if len(v) > 1}
for k, v in dups.items():
    print("duplicate resource %s/%s %s in %s" % (k[0], k[1], k[2], ", ".join(v)))
sys.exit(1 if dups else 0)
PY
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$t/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${resargs[@]}" --auto-add-overlay --extra-packages "$extra" \
  -A "$root/src/main/assets" -I "$fw" -F "$t/resources.ap_" >/dev/null
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$root/src/main/AndroidManifest.xml" | head -1)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
