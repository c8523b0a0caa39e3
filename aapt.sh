#!/usr/bin/env bash
# Build step (generate-sources): unpacks the aars that Maven copied to <target>/aar, puts their
# classes among the compiled classes, and makes R and <target>/resources.ap_ with Debian's aapt.
# Usage: aapt.sh <target> <framework-res.apk>
set -eu
target=$1
res=() packages=()
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        if [ "$kind" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$2" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
