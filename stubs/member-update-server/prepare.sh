#!/bin/bash
# Makes what the member update stand-in needs in the build folder given: its TLS keystore for
# app.member-updates.example, a trust store holding that certificate for the JVM that calls it,
# and a sample update APK (package com.valberix.drive.membertest, version 25) built with aapt.
set -euo pipefail
out="$1"
mkdir -p "$out/member-update"
if [ ! -f "$out/member-update/server.p12" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -dname CN=app.member-updates.example -ext SAN=dns:app.member-updates.example \
    -keystore "$out/member-update/server.p12" -storepass changeit
  keytool -exportcert -rfc -alias server -keystore "$out/member-update/server.p12" -storepass changeit \
    -file "$out/member-update/server.crt"
  keytool -importcert -noprompt -alias server -file "$out/member-update/server.crt" -storetype PKCS12 \
    -keystore "$out/member-update/trust.p12" -storepass changeit
fi
cat > "$out/member-update/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.valberix.drive.membertest" android:versionCode="25" android:versionName="0.2.23">
    <application android:label="Waystory" />
</manifest>
XML
aapt package -f -M "$out/member-update/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/member-update/member-test.apk"
