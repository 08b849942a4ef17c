#!/bin/bash
# One-time machine setup, as root (safe to run again): the build's Debian packages and the
# MariaDB server with the database and user that MySqlAdapterTest connects to.
set -eu
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip mariadb-server
if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start || { install -d -o mysql -g mysql /run/mysqld; (mysqld_safe >/dev/null 2>&1 &); }
fi
mysqladmin --wait=30 ping
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS qnet;
  CREATE USER IF NOT EXISTS 'qnet'@'127.0.0.1' IDENTIFIED BY 'qnet';
  CREATE USER IF NOT EXISTS 'qnet'@'localhost' IDENTIFIED BY 'qnet';
  GRANT ALL PRIVILEGES ON qnet.* TO 'qnet'@'127.0.0.1', 'qnet'@'localhost';"
