#!/bin/bash
# Unpacks the AAR dependencies (copied to target/aars by Maven), puts their classes on the
# class path, compiles the resources with aapt into R classes and the resource package that
# Robolectric reads, and makes the stub sites' self-signed certificate.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets

RES_ARGS=()
PACKAGES=()
for aar in $(find $T/aars -name '*.aar' | sort); do
  name=$(echo "${aar#$T/aars/}" | tr / _)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  case "$aar" in
    */androidx/test/*|*/androidx/tracing/*|*/androidx/concurrent/*) out=$T/test-classes ;;
    *) out=$T/aar-classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x "META-INF/*" >/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

mkdir -p $T/aar-classes && cp -r $T/aar-classes/. $T/classes/
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
echo "${RES_ARGS[*]}" > $T/res-args.txt
echo "$EXTRA" > $T/extra-packages.txt
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -I $FRAMEWORK -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" -F $T/resources.ap_

[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$(cd $T && pwd)/assets
android_custom_package=ru.talrolor.kino.hd
PROPS

# The stub sites' certificate: one self-signed key with a name for every host in stubs/hosts.
if [ ! -f $T/stub.jks ]; then
  SAN=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' stubs/hosts)
  keytool -genkeypair -keystore $T/stub.jks -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "san=$SAN" >/dev/null 2>&1
  keytool -exportcert -keystore $T/stub.jks -storepass changeit -alias stub -file $T/stub.crt >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $T/stub-trust.jks -storepass changeit -alias stub -file $T/stub.crt >/dev/null 2>&1
fi
