#!/usr/bin/env bash
# Compile the app's resources together with every AAR's res/ into one resources.ap_ (aapt v1, Debian),
# and generate R.java for every library package (the R classes are not inside AAR classes.jar).
# usage: aapt.sh <src/main> <aars dir: files/<scope>/*.aar from dependency:copy-dependencies> <framework-res.apk> <out dir>
# Explodes files/<scope>/x.aar into <aars dir>/<scope>/x/ (the pom unzips their classes.jar afterwards).
set -euo pipefail
MAIN=$(realpath "$1"); AARS=$(realpath "$2"); FRAMEWORK="$3"; OUT=$(realpath -m "$4")
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN/AndroidManifest.xml" | head -1)
rm -rf "$OUT" "$AARS/compile" "$AARS/test"; mkdir -p "$OUT/r-src"
for f in "$AARS"/files/*/*.aar; do
  scope=$(basename "$(dirname "$f")")
  d="$AARS/$scope/$(basename "$f" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$f")
done
# aapt v1 predates the aapt2-only <id name="x"/> shorthand: rewrite it as <item type="id" name="x"/>
grep -rlZ --include='*.xml' '<id ' "$AARS"/compile/*/res/values* "$AARS"/test/*/res/values* 2>/dev/null \
  | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
# framework-res.apk from Debian is API 29: android:lStar (API 31) is unknown to it. androidx.core declares it in
# <declare-styleable ColorStateListItem>; a local attr named android_lStar keeps the R field
# (R.styleable.ColorStateListItem_android_lStar) that core's code reads.
grep -rlZ --include='*.xml' '<attr name="android:lStar"/>' "$AARS"/compile/*/res/values* "$AARS"/test/*/res/values* 2>/dev/null \
  | xargs -0 -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'

res_args=(-S "$MAIN/res")
pkgs=()
for d in "$AARS"/compile/*/ "$AARS"/test/*/; do
  d="${d%/}"
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # a library needs its own R class when it has resources (R.txt non-empty)
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vxF "$PKG" | paste -sd: -)

# Manifest for the test build = app manifest + the <application> children of the test-scope AARs (e.g. the
# androidx.activity.ComponentActivity from ui-test-manifest that createComposeRule() launches). No real manifest
# merger: the main AARs' manifests (androidx.startup's InitializationProvider etc.) are not merged.
grep -q '^[[:space:]]*</application>[[:space:]]*$' "$MAIN/AndroidManifest.xml" \
  || { echo "aapt.sh: $MAIN/AndroidManifest.xml needs </application> on a line of its own" >&2; exit 1; }
MANIFEST="$OUT/AndroidManifest.xml"
{
  awk '/<\/application>/ {exit} {print}' "$MAIN/AndroidManifest.xml"
  for m in "$AARS"/test/*/AndroidManifest.xml; do
    [ -f "$m" ] || continue
    children=$(awk '/<application[^>]*\/>/ {next}
         /<application/ {inapp=1; if ($0 !~ />/) skiptag=1; next}
         skiptag {if ($0 ~ />/) skiptag=0; next}
         /<\/application>/ {inapp=0}
         inapp {print}' "$m")
    [ -z "$children" ] || printf '        <!-- from %s -->\n%s\n' "$(basename "$(dirname "$m")")" "$children"
  done
  awk '/<\/application>/ {f=1} f {print}' "$MAIN/AndroidManifest.xml"
} | sed "s/\${applicationId}/$PKG/g" > "$MANIFEST"

# The app's own R ($PKG.R) is hand-written in src/main/java (ids pinned by res/values/public.xml);
# aapt's copy of it goes to a scratch package, is moved out of r-src and never compiled.
aapt package -f -m \
  --auto-add-overlay \
  --custom-package "$PKG.aapt" \
  --extra-packages "$extra" \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$OUT/r-src" \
  -F "$OUT/resources.ap_"
# keep aapt's view of the app R aside (for checking the pinned ids), out of the compiled sources
mkdir -p "$OUT/app-r" && mv "$OUT/r-src/${PKG//.//}/aapt/R.java" "$OUT/app-r/R.java"
# every constant of the hand-written R must equal aapt's (guards against ids drifting from public.xml)
HAND="$MAIN/java/${PKG//.//}/R.java"
if [ -f "$HAND" ]; then
  fields() { tr -d ' \t' < "$1" | sed -n -E 's/.*(class[a-z]+)\{.*/\1/p; s/^publicstatic(final)?int([A-Za-z0-9_]+)=(0x[0-9a-fA-F]+);.*/\2=\3/p' \
             | awk '/^class/ {c=substr($0,6); next} {print c "." $0}' | tr 'A-F' 'a-f' | sort; }
  missing=$(comm -23 <(fields "$HAND") <(fields "$OUT/app-r/R.java"))
  [ -z "$missing" ] || { echo "aapt.sh: hand-written R.java disagrees with aapt (pin these in res/values/public.xml):" >&2; echo "$missing" >&2; exit 1; }
fi
echo "aapt: $(echo "$extra" | tr ':' '\n' | wc -l) library R packages, $(( ${#res_args[@]} / 2 )) res dirs -> $OUT/resources.ap_"
