CREATE DATABASE IF NOT EXISTS shibfilter;
CREATE USER IF NOT EXISTS 'shibfilter'@'localhost' IDENTIFIED BY 'shibfilter';
GRANT ALL PRIVILEGES ON shibfilter.* TO 'shibfilter'@'localhost';
CREATE TABLE IF NOT EXISTS shibfilter.attributes (
    UserID VARCHAR(36) NOT NULL,
    Name VARCHAR(255) NOT NULL,
    Value TEXT,
    Ttl BIGINT NOT NULL
);
