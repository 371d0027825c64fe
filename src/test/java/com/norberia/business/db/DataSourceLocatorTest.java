/*
 * Checks that DBConnectionManager finds its DataSource by JNDI name, using an in-memory JNDI
 * context with a PostgreSQL DataSource bound under java:comp/env names. The JNDI name is global
 * state in SystemProperties: bindDataSource sets it to jdbc/backend, and each test that points it
 * elsewhere restores it in a finally block so the rest still find a working binding. A second
 * binding, jdbc/tracked, wraps the same DataSource in a proxy that records every Statement
 * created, so a test can check that they were all closed.
 */
package com.norberia.business.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberia.business.util.SystemProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** The container's DataSource, played by an in-memory JNDI provider. */
class DataSourceLocatorTest {
    private static final PGSimpleDataSource dataSource = new PGSimpleDataSource();
    /** Statements made on connections of the DataSource bound as jdbc/tracked. */
    private static final List<Statement> statements = new ArrayList<>();

    /** A proxy of target that keeps the statements made on it and on the connections it gives. */
    private static <T> T tracking(Class<T> type, Object target) {
        // Each call is forwarded to target; Statement results are recorded, and Connection results
        // are wrapped in turn, so statements made on the connections the DataSource hands out are
        // recorded too.
        return type.cast(Proxy.newProxyInstance(DataSourceLocatorTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    try {
                        Object result = method.invoke(target, args);
                        if (result instanceof Statement)
                            statements.add((Statement) result);
                        return result instanceof Connection ? tracking(Connection.class, result) : result;
                    } catch (InvocationTargetException e) {
                        // Rethrows the target's own exception, so callers see it rather than the
                        // reflection wrapper.
                        throw e.getCause();
                    }
                }));
    }

    @BeforeAll
    static void bindDataSource() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        // Shared mode gives every new InitialContext the same bindings, which later lookups and
        // the binder thread rely on.
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        dataSource.setURL(System.getProperty("postgres.url", "jdbc:postgresql://localhost:5432/test?user=postgres"));
        new InitialContext().bind("java:comp/env/jdbc/backend", dataSource);
        new InitialContext().bind("java:comp/env/jdbc/tracked", tracking(DataSource.class, dataSource));
        SystemProperties.setJndiName("jdbc/backend");
    }

    @Test
    void connectsThroughTheJndiName() throws Exception {
        // The first connection recreates the table, so its insert gets id 1; the no-argument
        // manager then takes dbType from SystemProperties and its insert gets id 2.
        DBConnection db = new DBConnectionManager(DBConnectionTestBase.QUERIES, "postgres").getConnection();
        db.execute(db.getQuery("dropItems"));
        db.execute(db.getQuery("createItems"));
        assertEquals(1, DBConnectionTestBase.insert(db, "jndi"));
        db.close();

        SystemProperties.setDbType("postgres");
        DBConnection configured = new DBConnectionManager().getConnection();
        assertEquals(2, DBConnectionTestBase.insert(configured, "jndi"));
        assertEquals(2, DBConnectionTestBase.count(configured, "jndi"));
        configured.close();
    }

    @Test
    void closesTheStatementsItKeeps() throws Exception {
        // Only this binding records statements, so the static list holds just the ones made in
        // this test.
        SystemProperties.setJndiName("jdbc/tracked");
        try {
            DBConnection db = new DBConnectionManager(DBConnectionTestBase.QUERIES, "postgres").getConnection();
            db.execute(db.getQuery("dropItems"));
            db.execute(db.getQuery("createItems"));
            DBConnectionTestBase.insert(db, "tracked");
            db.getResults(db.getQuery("dialect")).close();
            // All five statements made across drop, create, insert and the dialect query must be
            // closed while the connection is still open.
            assertEquals(5, statements.size());
            for (Statement statement : statements)
                assertTrue(statement.isClosed());
            db.close();
        } finally {
            SystemProperties.setJndiName("jdbc/backend");
        }
    }

    @Test
    void triesANameAgainUntilItIsBound() throws Exception {
        // Nothing is bound under jdbc/late until the binder thread does it after 1.5 seconds, so
        // getConnection must retry the lookup.
        SystemProperties.setJndiName("jdbc/late");
        Thread binder = new Thread(() -> {
            try {
                Thread.sleep(1500);
                new InitialContext().bind("java:comp/env/jdbc/late", dataSource);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        binder.start();
        try {
            DBConnection db = new DBConnectionManager(DBConnectionTestBase.QUERIES, "postgres").getConnection();
            assertFalse(db.isClosed());
            db.close();
        } finally {
            SystemProperties.setJndiName("jdbc/backend");
        }
    }

    @Test
    void anUnknownJndiNameFails() {
        SystemProperties.setJndiName("jdbc/missing");
        try {
            // The cause chain runs from the RuntimeException to a DataSourceLocatorException, then
            // to the NamingException from the lookup.
            Throwable cause = assertThrows(RuntimeException.class,
                    () -> new DBConnectionManager(DBConnectionTestBase.QUERIES, "postgres").getConnection()).getCause();
            assertInstanceOf(DataSourceLocatorException.class, cause);
            assertEquals("Error Getting JNDI Name", cause.getMessage());
            assertInstanceOf(NamingException.class, cause.getCause());
        } finally {
            SystemProperties.setJndiName("jdbc/backend");
        }
    }
}
