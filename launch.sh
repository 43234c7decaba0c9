#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with the plug-in and the host stand-in.
#
#   bash launch.sh <workspace-dir> [extra bundle jar ...]
#
# Needs a built runtime (mvn -B verify, or mvn -B -DskipTests package): every bundle is
# in runtime/target/plugins, the framework and launcher in runtime/target/launcher.
# Writes runtime/target/conf/config.ini and exits with the workbench JVM's exit code.
set -euo pipefail

if [ $# -lt 1 ]; then
	echo "usage: bash launch.sh <workspace-dir> [extra bundle jar ...]" >&2
	exit 2
fi

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
target="$here/runtime/target"
plugins="$target/plugins"
launcher="$target/launcher/org.eclipse.equinox.launcher.jar"
framework="$target/launcher/org.eclipse.osgi.jar"
conf="$target/conf"

for f in "$launcher" "$framework"; do
	if [ ! -f "$f" ]; then
		echo "launch.sh: $f is missing; build first (mvn -B -DskipTests package)" >&2
		exit 2
	fi
done
if ! compgen -G "$plugins/*.jar" > /dev/null; then
	echo "launch.sh: no bundles in $plugins; build first (mvn -B -DskipTests package)" >&2
	exit 2
fi

mkdir -p "$1"
workspace="$(cd "$1" && pwd)"
shift

jars=("$plugins"/*.jar)
for extra in "$@"; do
	if [ ! -f "$extra" ]; then
		echo "launch.sh: no such bundle jar: $extra" >&2
		exit 2
	fi
	jars+=("$(cd "$(dirname "$extra")" && pwd)/$(basename "$extra")")
done

# Prints the jar's main manifest headers, one per line (continuation lines joined).
manifest() {
	{ unzip -p "$1" META-INF/MANIFEST.MF 2> /dev/null || true; } | tr -d '\r' | awk '
		done { next }
		/^ / { line = line substr($0, 2); next }
		{ if (line != "") print line; line = $0 }
		/^$/ { done = 1 }
		END { if (line != "") print line }'
}

entries=()
for jar in "${jars[@]}"; do
	headers="$(manifest "$jar")"
	bsn="$(printf '%s\n' "$headers" | sed -n 's/^Bundle-SymbolicName:[[:space:]]*\([^;[:space:]]*\).*/\1/p')"
	bsn="${bsn%%$'\n'*}"
	if [ -z "$bsn" ]; then
		echo "launch.sh: skipping $jar (not an OSGi bundle)" >&2
		continue
	fi
	suffix=""
	if [[ $'\n'"$headers" != *$'\n'Fragment-Host:* ]]; then
		case "$bsn" in
			org.apache.felix.scr | org.eclipse.equinox.common | org.eclipse.equinox.event) suffix="@2:start" ;;
			org.eclipse.core.runtime) suffix="@start" ;;
		esac
	fi
	entries+=("reference:file:$jar$suffix")
done

mkdir -p "$conf"
{
	echo "# written by launch.sh"
	printf 'osgi.bundles='
	first=1
	for e in "${entries[@]}"; do
		if [ $first -eq 1 ]; then first=0; else printf ',\\\n  '; fi
		printf '%s' "$e"
	done
	printf '\n'
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$conf/config.ini"

java="java"
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ]; then
	java="$JAVA_HOME/bin/java"
fi

set +e
"$java" -Dosgi.framework="file:$framework" -jar "$launcher" \
	-install "file:$target/" \
	-configuration "file:$conf/" \
	-data "$workspace" \
	-application org.eclipse.ui.ide.workbench \
	-consoleLog -clean
code=$?
set -e
exit $code
