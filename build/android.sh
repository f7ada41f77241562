#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the AARs that Maven copied into
# target/aars, compiles the app's resources with the AARs' ones through aapt into R.java and the
# resource apk that Robolectric loads, and makes the stand-in server's self-signed certificate.
# Usage: android.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
rm -rf "$t/aars/unpacked" "$t/generated-sources/r"
mkdir -p "$t/aars/unpacked" "$t/aars/test" "$t/classes" "$t/generated-sources/r" "$t/stub"

res=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aars/unpacked/$name"
  unzip -qo "$aar" -d "$dir"
  case "$name" in
    androidx.test.*)
      # Test-only AARs: their classes go on surefire's class path, under their name less version.
      cp "$dir/classes.jar" "$t/aars/test/${name%-*}.jar"
      continue ;;
  esac
  unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

# The stand-in answers as score-api.example and the web hosts; tests trust it through truststore.p12.
if [ ! -f "$t/stub/truststore.p12" ]; then
  rm -f "$t/stub/keystore.p12" "$t/stub/cert.der"
  keytool -genkeypair -alias score-api -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=score-api.example \
    -ext SAN=dns:score-api.example,dns:score.example,dns:scorebook.example,dns:teamnote.example,dns:localhost \
    -keystore "$t/stub/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias score-api -keystore "$t/stub/keystore.p12" -storepass changeit \
    -file "$t/stub/cert.der"
  keytool -importcert -noprompt -alias score-api -file "$t/stub/cert.der" \
    -keystore "$t/stub/truststore.p12" -storetype PKCS12 -storepass changeit
fi
