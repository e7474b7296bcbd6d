#!/usr/bin/env bash
# Run by pom.xml before compiling. Fetches the artifacts that android-deps.txt names (a line is
# "group:version:type[:test] artifact...", flat, no transitive ones), unzips their classes onto the
# class paths, and makes R and the resource apk with Debian's aapt, the AIDL Java with its aidl.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; D=$T/deps; G=$T/generated-sources/android
mkdir -p "$D" "$G" "$T/classes" "$T/test-classes/com/android/tools"
deps=()
while read -r spec names; do for a in $names; do deps+=("${spec/:/:$a:}"); done; done < android-deps.txt
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  for d in "${deps[@]}"; do IFS=: read -r g a v t s <<< "$d"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$D/pom.xml"
mvn -q -B -f "$D/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$D" -Dmdep.prependGroupId=true
packages=(); res=()
classes() { unzip -qqo "$1" -x 'module-info.class' 'META-INF/versions/*' -d "$out"; }
for d in "${deps[@]}"; do IFS=: read -r g a v t s <<< "$d"
  out=$T/classes; [ "$s" = test ] && out=$T/test-classes
  f=$D/$g.$a-$v.$t
  if [ "$t" = aar ]; then
    x=$D/x/$g.$a; rm -rf "$x"; mkdir -p "$x"; unzip -qo "$f" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && classes "$j"; done
    if [ -d "$x/res" ]; then
      find "$x/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; /<attr name="android:lStar"/d; s/android:lStar="[^"]*"//' {} +
      res+=(-S "$x/res")
    fi
    [ -s "$x/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  else
    classes "$f"
  fi
done
aidl --lang=java -p<(echo 'parcelable android.os.Bundle;') -Icommon/src/main/aidl -o "$G" $(find common/src/main/aidl -name '*.aidl')
aapt package -f -m --auto-add-overlay --non-constant-id -M src/test/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ui/src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$G" -F "$T/resources.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.beldavex.pebblekit.client.ui\n' \
  "$PWD/src/test/AndroidManifest.xml" "$T/resources.apk" > "$T/test-classes/com/android/tools/test_config.properties"
