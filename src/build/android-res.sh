#!/usr/bin/env bash
# Android's resource step for Maven: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, runs Debian's aapt to make R for the app
# and its libraries and the resource apk that Robolectric reads, and writes the view binding
# classes (a static inflate(LayoutInflater) and root) for the layouts.
set -e
t=target g=target/generated-sources/android
rm -rf $t/aar-x $g
mkdir -p $t/aar-x $t/classes $g/kr/co/symeza/tl/databinding
res=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt 1 reads <item type="id" name="..."/>, not <id name="..."/>.
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt links against API 29, which has no specialUse service type.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml >$t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $g -F $t/resources.ap_
for layout in src/main/res/layout/*.xml; do
  name=$(basename "$layout" .xml)
  class=$(sed -E 's/(^|_)([a-z])/\U\2/g' <<<"$name")Binding
  cat >$g/kr/co/symeza/tl/databinding/$class.java <<JAVA
package kr.co.symeza.tl.databinding;

public final class $class {
    private final android.view.View root;

    private $class(android.view.View root) { this.root = root; }

    public android.view.View getRoot() { return root; }

    public static $class inflate(android.view.LayoutInflater inflater) {
        return new $class(inflater.inflate(kr.co.symeza.tl.R.layout.$name, null, false));
    }
}
JAVA
done
