/*
 * Runs the shared connection tests on MariaDB, with the URL overridable by the mariadb.url system
 * property and the mysql query variant.
 */
package com.norberia.business.db;

class MariaDbConnectionTest extends DBConnectionTestBase {
    String driver() {
        return "org.mariadb.jdbc.Driver";
    }

    String url() {
        return System.getProperty("mariadb.url", "jdbc:mariadb://localhost:3306/test?user=root");
    }

    String dbType() {
        return "mysql";
    }

    String dialect() {
        return "base";
    }
}
