#!/bin/sh
# Builds src/main/assets/picture/fund.db from schema.sql and data.sql (needs sqlite3).
set -e
d=$(cd "$(dirname "$0")" && pwd)
db="$d/../assets/picture/fund.db"
mkdir -p "$(dirname "$db")"
rm -f "$db"
cat "$d/schema.sql" "$d/data.sql" | sqlite3 -bail "$db"
sqlite3 "$db" 'VACUUM;'
