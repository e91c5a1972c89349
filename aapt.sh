#!/usr/bin/env bash
# Build step (called by the pom in generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path and makes every R class with aapt.
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=''; pkgs=''
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for a in $t/aars/$scope/*.aar; do
    [ -e "$a" ] || continue
    d=$t/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$OLDPWD/$a")
    [ -f "$d/classes.jar" ] && (cd $out && jar xf "$OLDPWD/$d/classes.jar")
    [ $scope = main ] || continue
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  done
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
# -0 '': nothing is compressed, so AssetManager.openFd works on the packaged tracks.
aapt package -f -m --auto-add-overlay -0 '' -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "${pkgs#:}"
