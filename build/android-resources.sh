#!/usr/bin/env bash
# Puts the classes of the copied AARs on the class path and compiles the Android resources with
# Debian's aapt: the app's src/main/res together with each AAR's res, into a resource apk for
# Robolectric and R classes for the library packages. Called by Maven (generate-sources).
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
aars=$target/aar
gen=$target/generated-sources/aapt
rm -rf "$aars/x" "$gen"
mkdir -p "$aars/x" "$gen" "$target/classes" "$target/test-classes"
packages=()
resdirs=()
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # The test copy holds every scope: the main AARs are unpacked once, for main.
    [ "$scope" = test ] && [ -e "$aars/main/$(basename "$aar")" ] && continue
    dir=$aars/x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      resdirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resdirs[@]}" --extra-packages "$extra" -J "$gen" -F "$target/cyrinix-resources.ap_"
# The app's own packages keep the R classes given in src/main/java.
for given in $(cd src/main/java && find . -name R.java); do
  rm -f "$gen/$given"
done
