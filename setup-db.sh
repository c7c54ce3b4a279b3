#!/bin/sh
# Installs MariaDB when it is missing, starts it and loads schema.sql.
set -e
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -u root < "$(dirname "$0")/schema.sql"
