#!/usr/bin/env bash
# Puts the AARs on the class path and links the resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=() PKGS=()
for f in "$T"/test-aars/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  out="$T/classes"; [ -f "$T/aars/$n.aar" ] || out="$T/test-classes"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
bash build/assets.sh "$T"
ASSETS=(-A "$T/assets")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  ${EXTRA:+--extra-packages "$EXTRA"}
