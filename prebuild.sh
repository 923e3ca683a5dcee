#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources), from the project's root:
# 1. puts the classes of the AARs (paths in target/aars.txt) into target/classes;
# 2. packages the resources with Debian's aapt against the framework-res.apk given as $1, takes the
#    libraries' R classes that the code reads at run time, and fails when an id of R.java drifts;
# 3. makes the self-signed certificate of the stand-in server in stubs/ and its trust store.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
t=target

# 1. AARs
mkdir -p "$t/aar" "$t/classes"
IFS=: read -ra aars < "$t/aars.txt" || true  # no newline at its end
for aar in "${aars[@]}"; do
  dir="$t/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
  fi
done

# 2. Recursos. values-v31 de core-splashscreen usa atributos que el framework-res de API 29 no tiene.
splash=$(ls -d "$t"/aar/core-splashscreen-*)
basement=$(ls -d "$t"/aar/play-services-basement-*)
rm -rf "$splash/res/values-v31"
rm -rf "$t/r-all" && mkdir -p "$t/r-all"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$splash/res" -S "$basement/res" \
  --extra-packages androidx.core.splashscreen:com.google.android.gms.common \
  -I "$framework" -J "$t/r-all" -F "$t/resources.apk"
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
cp -r "$t/r-all/androidx" "$t/r-all/com" "$t/generated-sources/r/"
rm -rf "$t/generated-sources/r/com/renlato"

# Cada recurso de R.java que aapt también define tiene que llevar el mismo id.
ids() { # prints "type.name id" of an R.java, ids in decimal
  awk 'function num(s,  i, n) { if (s !~ /^0x/) return s
         for (i = 3; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1
         return sprintf("%d", n) }
       /class [a-z]+ /{ for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
       / int [A-Za-z_0-9]+ ?= ?(0x)?[0-9a-f]+;/ {
         sub(/.* int /, ""); sub(/;.*/, ""); split($0, kv, / ?= ?/); print type "." kv[1], num(kv[2]) }' "$1" | sort
}
drift=$(join <(ids src/main/java/com/renlato/app/R.java) <(ids "$t/r-all/com/renlato/app/R.java") | awk '$2 != $3')
if [ -n "$drift" ]; then
  echo "prebuild: ids differ from R.java (name, R.java, aapt):" >&2
  echo "$drift" >&2
  exit 1
fi

# 3. Certificado del servidor de pruebas (stubs/), con los nombres del fichero hosts.
tls="$t/stub-tls"
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
  keytool -genkeypair -keystore "$tls/server.p12" -storepass changeit -alias stub -keyalg RSA \
    -keysize 2048 -validity 3650 -dname CN=stub -ext "san=$san" -noprompt 2>/dev/null
  keytool -exportcert -keystore "$tls/server.p12" -storepass changeit -alias stub -file "$tls/stub.crt" 2>/dev/null
  keytool -importcert -keystore "$tls/truststore.p12" -storepass changeit -alias stub \
    -file "$tls/stub.crt" -noprompt 2>/dev/null
fi
