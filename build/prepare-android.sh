#!/usr/bin/env bash
# Prepares what the Android Gradle plugin would: stages the sources (less the files left out of the build),
# unpacks the library AARs onto the class path, and makes R and the resource APK with Debian's aapt.
# Called by pom.xml in the initialize phase: prepare-android.sh TARGET_DIR EXCLUDED_FILES...
set -euo pipefail
target="$1"; shift
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "aapt and android-framework-res are needed (apt-get install aapt android-framework-res)" >&2; exit 1; }

# 1. Sources: src/main/java and stubs/, less the excluded files.
src="$target/app-src"
rm -rf "$src"; mkdir -p "$src"
cp -r "$root/src/main/java/." "$src/"
[ -d "$root/stubs" ] && cp -r "$root/stubs/." "$src/"
find "$src" -name '*.md' -delete
for f in $*; do rm -f "$src/$f"; done

# 2. AARs: classes.jar (and libs/*.jar) into the class path.
aars="$target/aars"; classes="$target/classes"; testclasses="$target/test-classes"
mkdir -p "$aars" "$classes" "$testclasses"
resdirs=(); packages=()
while read -r line; do
  case "$line" in *:aar:*) ;; *) continue ;; esac
  file="${line##*:}"; scope="$(echo "$line" | awk -F: '{print $(NF-1)}')"
  [ -f "$file" ] || continue
  name="$(basename "$file" .aar)"; dir="$aars/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$file" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 1 can't read some forms that newer libraries use.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  out="$classes"; [ "$scope" = test ] && out="$testclasses"
  if [ ! -f "$out/.aar-$name" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
      # kotlinc finds a library's top-level functions (viewModels, activityViewModels, toUri ...) through its .kotlin_module.
      [ -f "$jar" ] && unzip -qq -o "$jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true
    done
    touch "$out/.aar-$name"
  fi
  [ "$scope" = test ] && continue
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && [ -f "$dir/R.txt" ] && packages+=("$pkg")
done < "$target/aar-dependencies.txt"

# 3. R for the app and each library package, and the resource APK.
gen="$target/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen"
extra="$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.ua.selvirex.wearcamera$' | paste -sd: -)"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}

# 4. Where Robolectric finds the manifest and resources.
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.ua.selvirex.wearcamera
PROPS
