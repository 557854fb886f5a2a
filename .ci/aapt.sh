#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes into target/classes) and runs Debian's aapt:
# R for com.zenranex.zhuoyue and for every AAR package, and the resource package Robolectric reads.
set -euo pipefail
aars=$1; target=$2; framework=$3
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/unpacked"
res_args=(); packages=()
while IFS= read -r aar; do
  dir="$target/unpacked/${aar#"$aars"/}"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # exit 11: a jar with nothing but its manifest (support-v4 only gathers other AARs)
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done < <(find "$aars" -name '*.aar' | sort)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" -I "$framework" \
  --custom-package com.zenranex.zhuoyue --extra-packages "$extra" \
  -F "$target/resources.ap_"
