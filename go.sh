#!/bin/sh
# Starts JukeANator engine from the folder this script is in, beside the war. A newer build that
# the automatic update staged in updates/ is first moved over the war, so it is the one started.
# The arguments are passed to the program, e.g. ./go.sh --app.mode=master
cd "$(dirname "$0")" || exit 1
WAR=jukeanator-engine-0.0.1-SNAPSHOT.war
if [ -f "updates/$WAR" ]; then
   mv -f "updates/$WAR" "$WAR" || exit 1
   echo "Installed the new build from updates/$WAR"
fi
exec java -jar "$WAR" "$@"
