#!/usr/bin/env bash
# Run by Maven before compiling. Maven puts no AAR on the class path, so this takes each AAR that
# copy-dependencies left in target/aar: its classes.jar goes into target/classes, its res/ to aapt,
# which writes R for this package and each AAR's, compiled here, and target/resources.apk for
# Robolectric.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes r
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "../$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then
    # aapt1 does not know the <id name="x"/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J r -F resources.apk
javac --release 17 -nowarn -d classes $(find r -name R.java)
