/*
 * Exercises DBConnectionManager against a live database the way application code would. Each test
 * opens connections with the subclass's driver, URL and dbType, runs named queries from the
 * queries.xml resource, and checks ids, rows, transactions and error messages. Subclasses supply
 * only the connection settings, so the same tests run unchanged on each server. The items table is
 * dropped and recreated before every test, so rows and counts can be checked exactly.
 */
package com.norberia.business.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Named queries, new ids and transactions through DBConnectionManager, as a caller uses it.
 * Each server's test class runs in a JVM of its own, since the query repository is loaded once per JVM.
 */
abstract class DBConnectionTestBase {
    /**
     * Resolved once when the class loads and reused by the JNDI tests; the manager receives it as
     * a file system path, not a classpath name.
     */
    static final String QUERIES = querySource();

    static String querySource() {
        try {
            // If the resource is missing, getResource returns null and toURI fails, so class
            // initialisation stops with a RuntimeException.
            return Paths.get(DBConnectionTestBase.class.getResource("/queries.xml").toURI()).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    abstract String driver();

    abstract String url();

    abstract String dbType();

    /** What the "dialect" query selects for this dbType. */
    abstract String dialect();

    DBConnection connect() throws Exception {
        // Each call builds a new manager from the current settings and hands back one fresh
        // connection.
        return new DBConnectionManager(driver(), url(), QUERIES, dbType()).getConnection();
    }

    static int insert(DBConnection db, String name) throws Exception {
        // Seven arguments in the column order insertItem expects: string, null string, int,
        // boolean, timestamp, decimal and bytes, passed here in List form.
        ArrayList args = new ArrayList(List.of(DataFactory.getArg(name), DataFactory.getArg((String) null),
                DataFactory.getArg(3), DataFactory.getArg(true), DataFactory.getArg(Timestamp.valueOf("2026-12-11 10:30:00")),
                DataFactory.getArg(new BigDecimal("2.50")), DataFactory.getArg(new byte[] {1, 2, 3})));
        // Returns the id the insert received, read back through the items_id_seq sequence name.
        return db.executeUpdateAndGetSequenceId(db.getQuery("insertItem"), args, "items_id_seq");
    }

    static int count(DBConnection db, String name) throws Exception {
        ResultSet rs = db.getResults(db.getQuery("itemByName"), DataFactory.getArg(name));
        int rows = 0;
        while (rs.next())
            rows++;
        return rows;
    }

    @BeforeEach
    void createTable() throws Exception {
        DBConnection db = connect();
        db.execute(db.getQuery("dropItems"));
        db.execute(db.getQuery("createItems"));
        db.close();
    }

    @Test
    void insertsAndSelectsEveryArgumentType() throws Exception {
        DBConnection db = connect();
        int first = insert(db, "pen");
        Object[] args = {DataFactory.getArg("pen"), DataFactory.getArg("blue"), DataFactory.getArg(4),
            DataFactory.getArg(false), DataFactory.getArg((Timestamp) null), DataFactory.getArg((BigDecimal) null),
            DataFactory.getArg((byte[]) null)};
        int second = db.executeUpdateAndGetSequenceId(db.getQuery("insertItem"), args, "items_id_seq");
        // The second insert, passed in Object[] form, must take the next id: a first id of 1 gives
        // 2.
        assertEquals(first + 1, second);

        // The first row comes back with every typed value, then the second, whose null timestamp
        // and bytes read back as null.
        ResultSet rs = db.getResults(db.getQuery("itemByName"), new Object[] {DataFactory.getArg("pen")});
        assertTrue(rs.next());
        assertEquals(first, rs.getInt("id"));
        assertNull(rs.getString("note"));
        assertEquals(3, rs.getInt("amount"));
        assertTrue(rs.getBoolean("active"));
        assertEquals(Timestamp.valueOf("2026-12-11 10:30:00"), rs.getTimestamp("created"));
        assertEquals(new BigDecimal("2.50"), rs.getBigDecimal("price"));
        assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes("data"));
        assertTrue(rs.next());
        assertEquals(second, rs.getInt("id"));
        assertEquals("blue", rs.getString("note"));
        assertFalse(rs.getBoolean("active"));
        assertNull(rs.getTimestamp("created"));
        assertNull(rs.getBytes("data"));
        assertFalse(rs.next());
        db.close();
        assertTrue(db.isClosed());
    }

    @Test
    void takesTheDialectOfItsDbType() throws Exception {
        DBConnection db = connect();
        // The query text itself differs by dbType, so this checks both which variant was loaded
        // and what the server returns for it.
        assertEquals("select '" + dialect() + "'", db.getQuery("dialect"));
        ResultSet rs = db.getResults(db.getQuery("dialect"));
        assertTrue(rs.next());
        assertEquals(dialect(), rs.getString(1));
        db.close();
    }

    @Test
    void rollbackUndoesAndCommitKeeps() throws Exception {
        DBConnection db = connect();
        // With auto-commit off, the rollback discards only the "undone" insert and the commit
        // keeps "kept".
        db.setAutoCommitOff();
        assertFalse(db.isAutoCommit());
        insert(db, "undone");
        db.rollback();
        insert(db, "kept");
        db.commit();
        db.setAutoCommitOn();
        assertTrue(db.isAutoCommit());
        db.close();

        // A separate connection sees only committed rows, which shows the rollback and commit
        // reached the database.
        DBConnection other = connect();
        assertEquals(0, count(other, "undone"));
        assertEquals(1, count(other, "kept"));
        other.close();
    }

    @Test
    void failsAsTheCodeSays() throws Exception {
        DBConnection db = connect();
        assertEquals("Query 'nope' not found.",
                assertThrows(RuntimeException.class, () -> db.getQuery("nope")).getMessage());
        db.close();

        // An unsupported dbType still yields a connection; the failure only appears when the
        // insert asks for a sequence id.
        DBConnection unsupported = new DBConnectionManager(driver(), url(), QUERIES, "oracle").getConnection();
        assertEquals("Unsupported datasource!",
                assertThrows(RuntimeException.class, () -> insert(unsupported, "x")).getMessage());
        unsupported.close();

        // An unloadable driver class surfaces as a RuntimeException wrapping a
        // DataSourceLocatorException whose message names the driver.
        DBConnectionManager badDriver = new DBConnectionManager("no.such.Driver", url(), QUERIES, dbType());
        Throwable cause = assertThrows(RuntimeException.class, badDriver::getConnection).getCause();
        assertInstanceOf(DataSourceLocatorException.class, cause);
        assertTrue(cause.getMessage().startsWith("Could not create connection from specific parameters: driver - no.such.Driver"));
    }

    @Test
    void triesAgainUntilTheDatabaseIsThere() throws Exception {
        // Swaps the database name in the URL: "/test?user=root" becomes
        // "/backend_retry?user=root"; a URL without a query string has its last segment replaced.
        String url = url().replaceFirst("/[^/?]*(\\?|$)", "/backend_retry$1");
        // The admin connection on the original database drops backend_retry and recreates it from
        // another thread after 1.5 seconds, so getConnection only succeeds if it keeps retrying.
        try (Connection admin = DriverManager.getConnection(url())) {
            admin.createStatement().execute("drop database if exists backend_retry");
            Thread creator = new Thread(() -> {
                try {
                    Thread.sleep(1500);
                    admin.createStatement().execute("create database backend_retry");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            creator.start();
            DBConnection db = new DBConnectionManager(driver(), url, QUERIES, dbType()).getConnection();
            assertFalse(db.isClosed());
            db.close();
            // Joining first makes sure the creator is done before the database is dropped.
            creator.join();
            admin.createStatement().execute("drop database backend_retry");
        }
    }
}
