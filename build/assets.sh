#!/usr/bin/env bash
# Assembles the assets the app loads into "$T/assets" (argument: the build dir T, default target):
# src/main/assets, the stand-in pages in stubs/assets, the npm files the pages load (nothing of
# theirs is committed; the packs are kept in "$T/npm") and a system font copied under each name
# the EPUB font list gives (lannelor-fonts/<fontName>.ttf).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
A="$T/assets"
FONTS=/usr/share/fonts/truetype/dejavu

rm -rf "$A"
mkdir -p "$A" "$T/npm"
cp -R src/main/assets/. "$A/"
[ -d stubs/assets ] && cp -R stubs/assets/. "$A/"

# npm package, file in its pack, asset path
NPM=(
  "jquery@3.5.0   package/dist/jquery.min.js     shared-js/jquery-3.5.0.min.js"
  "mathjax@3.2.2  package/es5/tex-mml-svg.js     shared-js/mathjax/tex-mml-svg.js"
  "fabric@5.3.0   package/dist/fabric.min.js     shared-js/fabric/fabric.min.js"
)
for line in "${NPM[@]}"; do
  read -r pkg file dest <<<"$line"
  tgz="$T/npm/${pkg/@/-}.tgz"
  [ -f "$tgz" ] || (cd "$T/npm" && npm pack --silent "$pkg" >/dev/null)
  mkdir -p "$(dirname "$A/$dest")"
  tar -xzOf "$tgz" "$file" > "$A/$dest"
done

# Typeface.createFromAsset reads lannelor-fonts/<fontName>.ttf for every name in Fonts but "Default".
if [ ! -f "$FONTS/DejaVuSans.ttf" ] || [ ! -f "$FONTS/DejaVuSerif.ttf" ]; then
  echo "build/assets.sh: DejaVu fonts missing under $FONTS: install the Debian package fonts-dejavu-core" >&2
  exit 1
fi
mkdir -p "$A/lannelor-fonts"
for name in $(sed -nE 's/.*new EPubFont\("[^"]*", *"([^"]*)"\).*/\1/p' src/main/java/za/co/lannelor/epub/ui/fonts/Fonts.java); do
  case "$name" in
    Default) continue ;;
    Baskerville|Georgia|IowanOldStyle-*|Palatino-*|TimesNewRoman*) src="$FONTS/DejaVuSerif.ttf" ;;
    *) src="$FONTS/DejaVuSans.ttf" ;;
  esac
  cp "$src" "$A/lannelor-fonts/$name.ttf"
done
