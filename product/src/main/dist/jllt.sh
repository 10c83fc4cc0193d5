#!/bin/sh
# Starts the program.
# usage: sh jllt.sh [-data DIR] [program arguments]                               (GUI, with its splash)
#        sh jllt.sh -application org.eclipse.ant.core.antRunner -buildfile F.xml   (Ant task)
HERE=$(cd "$(dirname "$0")" && pwd)
case " $* " in
  *" -application "*) SPLASH= ;;
  *) SPLASH="-showsplash $HERE/splash.bmp" ;;
esac
exec java ${JAVA_OPTS} -Djava.library.path="$HERE/native" --add-opens java.base/java.net=ALL-UNNAMED \
  -jar "$HERE/plugins/org.eclipse.equinox.launcher.jar" -configuration "$HERE/configuration" -consoleLog $SPLASH "$@"
