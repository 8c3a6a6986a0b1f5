#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied into target/aars, compiles src/main/res with their res folders
# into target/resources.apk with Debian's aapt, and writes the libraries' R classes.
# The handwritten app.zallenix.R keeps its ids: a public.xml generated from it pins them.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/aars" "$out/public/values" target/classes target/generated-sources/r

packages=()
resources=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aars/$name"
  unzip -qo "$aar" -d "$dir"
  # Each AAR's code goes where kotlinc, javac and surefire all see it.
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d target/classes
  done
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    # aapt1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# public.xml from the handwritten R.java: "class type {" then "name = decimal id;" lines.
awk '
  /static final class [a-z]+ *\{/ { type = $5 }
  /public static int [a-z_0-9]+ *= *[0-9]+;/ {
    name = $4; id = $6; sub(/;/, "", id)
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
  }
' src/main/java/app/zallenix/R.java > "$out/public.lines"
{ echo '<resources>'; cat "$out/public.lines"; echo '</resources>'; } > "$out/public/values/public.xml"

# Attributes newer than aapt's framework (API 29) stay out of the manifest that aapt compiles.
sed -E -e 's/android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' \
  src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"

aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" -I "$framework" \
  -S src/main/res -S "$out/public" "${resources[@]}" \
  -J "$out" -F target/resources.apk
# Each library gets the merged R class under its own package (what --extra-packages writes, which
# this aapt puts in one file); the app's own R class is the handwritten one, so aapt's is not used.
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
  mkdir -p "target/generated-sources/r/${package//.//}"
  sed "s/^package app\.zallenix;/package $package;/" "$out/R.java" > "target/generated-sources/r/${package//.//}/R.java"
done
