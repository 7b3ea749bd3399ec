#!/usr/bin/env bash
# Writes the App review files into target/assets/review: report.txt holds the permissions and
# package details as aapt compiled them, then the app's readable source; review.zip adds javap's
# disassembly of every compiled class. Run by the build from the project folder.
set -euo pipefail
framework=$1
out=target/assets/review
mkdir -p "$out"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" -F target/manifest.ap_
{
  echo "Chromalink review text"
  echo; echo "== Permissions"; aapt dump permissions target/manifest.ap_
  echo; echo "== Package"; aapt dump badging target/manifest.ap_
  for file in src/main/AndroidManifest.xml $(find src/main/java -name '*.java' | sort); do
    echo; echo "== $file"; cat "$file"
  done
} > "$out/report.txt"
javap -c -p $(find target/classes -name '*.class' | sort) > target/disassembly.txt
cp "$out/report.txt" target/report.txt
rm -f "$out/review.zip"
jar --create --no-manifest --file "$out/review.zip" -C target report.txt -C target disassembly.txt
