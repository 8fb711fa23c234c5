#!/bin/sh
# Stand-in for the report parser. It prints the stored report of a study, the file
# $DICOM_DATA/<study>/.info/report that Report.putrep writes in the parser's line format, or an
# empty report when the study has none.
#   parserep.sh -S <study> [-o <file>] -w|-e      (-e, with embedded sound, prints the same)
home=$(cd "$(dirname "$0")/.." && pwd)
data=$(sed -n 's/^DICOM_DATA=//p' "$home/etc/setenv.prp")
study= out=
while [ $# -gt 0 ]; do
  case "$1" in
    -S) study=$2; shift ;;
    -o) out=$2; shift ;;
  esac
  shift
done
[ -n "$study" ] || { echo "usage: $0 -S <study> [-o <file>] -w|-e" >&2; exit 2; }
print() {
  if [ -f "$data/$study/.info/report" ]; then cat "$data/$study/.info/report"
  else printf 'numofinterpretations=0\nnumofexternals=0\n'; fi
}
if [ -n "$out" ]; then print > "$out"; else print; fi
