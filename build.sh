#!/usr/bin/env bash
# Builds the app with Maven: makes the AAR dependencies usable by Maven, makes R and the resources
# apk with aapt, then runs `mvn -B <args>` (default: test). Works from an empty local repository.
#   ./build.sh                 build and run the tests
#   ./build.sh -o -q test-compile   any Maven arguments
set -euo pipefail
cd "$(dirname "$0")"
REPO=$(mvn -B -q help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
OUT=target/aapt

# 1. Maven asks for A-V.jar where an androidx or Google artifact ships only A-V.aar: fetch the AAR
#    and put its classes.jar (or an empty zip when it holds none) there. POMs that name an AAR
#    dependency with <type>aar</type> lose that line, so Maven takes the jar written here.
for ronda in $(seq 1 12); do
    grep -rlZ --include='*.pom' '<type>aar</type>' "$REPO" 2>/dev/null | xargs -0r sed -i '/<type>aar<\/type>/d' || true
    if salida=$(mvn -B dependency:resolve -DincludeScope=test 2>&1); then break; fi
    faltan=$(grep -oE 'artifacts? could not be resolved: .*|Could not find artifact [^ ]+' <<<"$salida" \
        | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | sort -u || true)
    if [ -z "$faltan" ]; then
        # POMs fetched in this round may still name <type>aar</type>: one more round after the edit.
        if [ "${sin_faltas:-0}" = 1 ]; then echo "$salida" | tail -30; exit 1; fi
        sin_faltas=1; continue
    fi
    sin_faltas=0
    for gav in $faltan; do
        IFS=: read -r g a _ v <<<"$gav"
        rm -f "$REPO/${g//.//}/$a/$v"/*.lastUpdated
        [ -s "$REPO/${g//.//}/$a/$v/$a-$v.aar" ] || echo "$g:$a:$v:aar"
    done | xargs -r -P 4 -I{} mvn -B -q dependency:get -Dtransitive=false -Dartifact={}
    for gav in $faltan; do
        IFS=: read -r g a _ v <<<"$gav"
        dir="$REPO/${g//.//}/$a/$v"
        if unzip -l "$dir/$a-$v.aar" classes.jar >/dev/null 2>&1; then
            unzip -p "$dir/$a-$v.aar" classes.jar >"$dir/$a-$v.jar"
        else
            python3 -c "import zipfile,sys; zipfile.ZipFile(sys.argv[1],'w').close()" "$dir/$a-$v.jar"
        fi
    done
done

# 2. Resources: the app's res/ and manifest, and the res/ of every AAR on the test class path,
#    linked by Debian's aapt into one R class per package and the apk that Robolectric reads.
mvn -B -q dependency:build-classpath -DincludeScope=test -Dmdep.outputFile=target/classpath.txt
rm -rf "$OUT"; mkdir -p "$OUT/aars" target/generated-sources/r
paquetes=(); resdirs=()
for jar in $(tr ':' '\n' <target/classpath.txt); do
    aar="${jar%.jar}.aar"
    [ -f "$aar" ] || continue
    d="$OUT/aars/$(basename "${jar%.jar}")"
    mkdir -p "$d"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
    [ -n "$p" ] && paquetes+=("$p")
    if [ -d "$d/res" ]; then
        # aapt (v1) knows neither <id name=".."/> in values nor android:lStar (API 31).
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"( */)?>#<item type="id" name="\1"/>#g' -e 's#</id>##g' \
            -e '/<attr name="android:lStar"/d' -e 's# android:lStar="[^"]*"##g' {} +
        find "$d/res" -name '*.xml' -exec sed -i -E '/<item name="android:lStar">/d' {} +
        resdirs+=(-S "$d/res")
    fi
done
extra=$(printf '%s\n' "${paquetes[@]}" | sort -u | grep -vx com.bravirel.agent | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.apk

# 3. The build itself.
[ $# -gt 0 ] || set -- test
mvn -B "$@"
