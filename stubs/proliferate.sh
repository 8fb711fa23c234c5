#!/bin/sh
# Stand-in for the distribution of a settings file to the other servers of the multi-server setup.
# Each device <id> of the dotcom configuration other than SelfDevice that names a folder as
# <id>_Dir gets a copy of the file there.
#   proliferate.sh -f <file>
[ "$1" = "-f" ] && [ -f "$2" ] || { echo "usage: $0 -f <file>" >&2; exit 2; }
home=$(cd "$(dirname "$0")/.." && pwd)
conf=$(sed -n 's/^DOTCOM_CONFIG=//p' "$home/etc/setenv.prp")
self=$(sed -n 's/^SelfDevice="\(.*\)"$/\1/p' "$conf")
sed -n 's/^\([^=]*\)_Dir="\(.*\)"$/\1 \2/p' "$conf" | while read -r id dir; do
  [ "$id" = "$self" ] && continue
  mkdir -p "$dir" && cp "$2" "$dir/" || exit 1
done
