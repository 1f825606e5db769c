#!/usr/bin/env bash
# Unpacks the support libraries' AARs (classes onto the class paths, res for aapt) and makes R with aapt.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()

unpack() { # unpack AARS_DIR CLASSES_DIR
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  while IFS= read -r aar; do
    dir=${aar%.aar}.x
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done < <(find "$1" -name '*.aar' | sort)
}

unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
