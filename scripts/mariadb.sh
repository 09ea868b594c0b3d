#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it when it is not running, and
# creates the module's databases (aicontent, and aicontent_test for the tests) and its user.
set -euo pipefail
if ! command -v mariadb-admin >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null
  for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS aicontent CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS aicontent_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'aicontent'@'localhost' IDENTIFIED BY 'aicontent';
CREATE USER IF NOT EXISTS 'aicontent'@'127.0.0.1' IDENTIFIED BY 'aicontent';
GRANT ALL ON aicontent.* TO 'aicontent'@'localhost', 'aicontent'@'127.0.0.1';
GRANT ALL ON aicontent_test.* TO 'aicontent'@'localhost', 'aicontent'@'127.0.0.1';
SQL
