package com.norberia.business.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberia.business.util.SystemProperties;

import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** The container's DataSource, played by an in-memory JNDI provider. */
class DataSourceLocatorTest {

    @BeforeAll
    static void bindDataSource() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(System.getProperty("postgres.url", "jdbc:postgresql://localhost:5432/test?user=postgres"));
        new InitialContext().bind("java:comp/env/jdbc/backend", dataSource);
        SystemProperties.setJndiName("jdbc/backend");
    }

    @Test
    void connectsThroughTheJndiName() throws Exception {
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
    void anUnknownJndiNameFails() {
        SystemProperties.setJndiName("jdbc/missing");
        try {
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
