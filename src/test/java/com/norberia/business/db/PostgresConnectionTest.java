/*
 * Runs the shared connection tests on PostgreSQL, with the URL overridable by the postgres.url
 * system property and the postgres query variant.
 */
package com.norberia.business.db;

class PostgresConnectionTest extends DBConnectionTestBase {
    String driver() {
        return "org.postgresql.Driver";
    }

    String url() {
        return System.getProperty("postgres.url", "jdbc:postgresql://localhost:5432/test?user=postgres");
    }

    String dbType() {
        return "postgres";
    }

    String dialect() {
        return "postgres";
    }
}
