-- The databases and user that application.groovy and the tests use (run as MariaDB's root).
CREATE DATABASE IF NOT EXISTS backend;
CREATE DATABASE IF NOT EXISTS backend_test;
CREATE USER IF NOT EXISTS 'backend'@'localhost' IDENTIFIED BY 'backend';
GRANT ALL ON backend.* TO 'backend'@'localhost';
GRANT ALL ON backend_test.* TO 'backend'@'localhost';
