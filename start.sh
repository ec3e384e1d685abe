#!/usr/bin/env bash
# Starts the app here: the stubs/ servers on this machine, MainActivity under Robolectric (its host) pointed at
# them; prints what the first screen shows and, where Robolectric's native graphics loads (x86_64), saves it as
# target/first-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
[ -f .android/aar-classes.jar ] || ./setup.sh
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DgraphicsMode=$mode
