#!/usr/bin/env bash
# Lays out the server home target/home afresh from src/main/home: fills in its absolute path,
# wires in the stand-ins of stubs/, starts the component stand-ins and records the disk usage once
# through the disk checker's.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
home=$root/target/home
rm -rf "$home"
mkdir -p "$home"
cp -r "$root/src/main/home/." "$home/"
sed -i "s|@HOME@|$home|g" "$home/etc/setenv.prp"
mkdir -p "$home"/{run,var/locks,var/archive,var/dicom/devices,var/hl7,var/iface,var/refcount/OBJECTFILE,tmp,bin,sr,archive} \
  "$home"/data/{main/messages,main/folders,main/lists,image,cache,hashed_cache,processed,hashed_processed}
for c in dicom hl7 taskd; do
  mkdir -p "$home/component/$c"
  cp "$root/stubs/component/ctrl" "$home/component/$c/ctrl"
  "$home/component/$c/ctrl" start
done
cp "$root/stubs/parserep.sh" "$home/sr/"
cp "$root/stubs/proliferate.sh" "$home/dotcom/"
cp "$root/stubs/licensecheck" "$root/stubs/diskcheck" "$home/bin/"
touch "$home/run/medsrv.run"
# Jetty's forked server finds the jars of its JSP support under <user.home>/.m2: the builder's repository
ln -s "${MAVEN_REPO_HOME:-$HOME}/.m2" "$home/.m2"
"$home/bin/diskcheck"
