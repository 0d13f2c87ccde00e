#!/usr/bin/env bash
# Run by exec-maven-plugin once maven-dependency-plugin has copied the AndroidX AARs to target/aar
# (test ones to target/aar-test): puts their classes into target/classes (target/test-classes)
# and runs aapt v1 (apt-get install -y aapt android-framework-res) on src/main/res and the AARs'
# res, making target/resources.ap_ for Robolectric and the libraries' R classes.
set -eu
res=() pkgs=
for aar in target/aar/*.aar target/aar-test/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  case $d in
    */aar-test/*) unzip -qo "$d/classes.jar" -d target/test-classes ;;
    *) unzip -qo "$d/classes.jar" -d target/classes
       if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
       pkgs+=:$(grep -o 'package="[^"]*' "$d/AndroidManifest.xml" | cut -c10-) ;;
  esac
done
# aapt v1 predates aapt2's <id name="x"/>
grep -rl --include=*.xml '<id name=' target/aar | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'

# framework-res.apk is API 29; androidx.core uses android:lStar (API 31): a stub "android"
# package declares it with its real id
s=target/stub
mkdir -p $s/res/values
echo '<manifest package="android"/>' > $s/AndroidManifest.xml
echo '<resources><attr name="lStar"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $s/res/values/a.xml
aapt package -f -x -M $s/AndroidManifest.xml -S $s/res -F $s.apk

rm -rf target/r && mkdir target/r
# The first -S wins: the app's res come first. Two "android" packages make aapt warn (stub
# first: fewer warnings); the warnings are dropped
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I $s.apk -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J target/r --extra-packages "${pkgs#:}" -F target/resources.ap_ 2> >(grep -v '^ResourceType W' >&2)

# The app's R.java is checked in, its ids pinned by res/values/public.xml: check them against
# aapt's, then compile only the libraries' R classes
r=com/elletra/datatimbanganproduk/R.java
# (the checked-in R.java writes its ids in decimal, aapt's in hex)
ids() { grep -o '[A-Za-z0-9_]* *= *[0-9][0-9a-fx]*' "$1" | tr -d ' ' | while IFS== read -r n v; do echo "$n=$((v))"; done | sort; }
drift=$(ids src/main/java/$r | comm -23 - <(ids target/r/$r))
[ -z "$drift" ] || { echo "R.java ids that aapt assigns otherwise (fix res/values/public.xml): $drift" >&2; exit 1; }
rm target/r/$r
javac -d target/classes $(find target/r -name R.java)
