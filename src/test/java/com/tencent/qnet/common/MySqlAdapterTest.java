/*
 * Tests MySqlAdapter's static JDBC helpers against a live database. Before each test, table
 * adapter_test is dropped and recreated, so every test starts empty; after each test the
 * connection is closed. The tests check that rows come back as maps keyed by column name and that
 * queryVersion reads CurVersion. They also cover what each helper returns, without throwing, on an
 * empty result, bad SQL, a null connection and a failed login.
 */
package com.tencent.qnet.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against the MariaDB that .ci/run starts: database qnet, user qnet/qnet on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MySqlAdapterTest {
    /**
     * Each connection setting can be overridden by a system property; the defaults point at a
     * local server.
     */
    private static final String URL = System.getProperty("qnet.mysql.url", "jdbc:mysql://127.0.0.1:3306/qnet");
    private static final String USER = System.getProperty("qnet.mysql.user", "qnet");
    private static final String PASSWORD = System.getProperty("qnet.mysql.password", "qnet");

    private Connection conn;

    @Before
    public void setUp() {
        // Fails with the URL in the message when no connection opens, since every test needs one.
        conn = MySqlAdapter.openConnection(URL, USER, PASSWORD);
        assertNotNull("no MariaDB at " + URL, conn);
        // Dropping first means leftovers from an earlier failed run never change the results.
        assertTrue(MySqlAdapter.execSQL(conn, "DROP TABLE IF EXISTS adapter_test"));
        assertTrue(MySqlAdapter.execSQL(conn,
                "CREATE TABLE adapter_test (id INT PRIMARY KEY, name VARCHAR(32), CurVersion INT)"));
    }

    @After
    public void tearDown() {
        // insertQueryReadVersionAndClose already closes conn, so closing it a second time here
        // must not throw.
        MySqlAdapter.CloseConnection(conn);
    }

    @Test
    public void insertQueryReadVersionAndClose() throws Exception {
        assertTrue(MySqlAdapter.execSQL(conn,
                "INSERT INTO adapter_test VALUES (1, 'slow 3G', 7), (2, '弱网', 12)"));

        List rows = MySqlAdapter.query(conn, "SELECT id, name, CurVersion FROM adapter_test ORDER BY id");
        assertEquals(2, rows.size());
        Map first = (Map) rows.get(0);
        // Read through Number, so the test holds whatever Java integer type the driver returns for
        // INT.
        assertEquals(1, ((Number) first.get("id")).intValue());
        assertEquals("slow 3G", first.get("name"));
        assertEquals(7, ((Number) first.get("CurVersion")).intValue());
        assertEquals("弱网", ((Map) rows.get(1)).get("name"));

        // Descending order puts the row with version 12 first, the larger of 7 and 12.
        assertEquals(12, MySqlAdapter.queryVersion(conn,
                "SELECT CurVersion FROM adapter_test ORDER BY CurVersion DESC"));

        MySqlAdapter.CloseConnection(conn);
        assertTrue(conn.isClosed());
    }

    @Test
    public void emptyResultGivesEmptyListAndVersionZero() {
        // An empty result is an empty list, not null; null marks a failed query, as
        // badSqlGivesFalseNullOrZero shows.
        List rows = MySqlAdapter.query(conn, "SELECT * FROM adapter_test");
        assertNotNull(rows);
        assertTrue(rows.isEmpty());
        // With no rows, queryVersion gives 0, the same value it gives for bad SQL, so callers
        // cannot tell the two apart.
        assertEquals(0, MySqlAdapter.queryVersion(conn, "SELECT CurVersion FROM adapter_test"));
    }

    @Test
    public void badSqlGivesFalseNullOrZero() {
        // Failure comes back as a value, not an exception: false from execSQL, null from query and
        // 0 from queryVersion.
        assertFalse(MySqlAdapter.execSQL(conn, "INSERT INTO no_such_table VALUES (1)"));
        assertNull(MySqlAdapter.query(conn, "SELECT FROM adapter_test"));
        assertEquals(0, MySqlAdapter.queryVersion(conn, "SELECT id FROM adapter_test WHERE"));
    }

    @Test
    public void nullConnectionIsRefused() {
        assertNull(MySqlAdapter.query(null, "SELECT 1"));
        assertEquals(0, MySqlAdapter.queryVersion(null, "SELECT 1 AS CurVersion"));
        assertFalse(MySqlAdapter.execSQL(null, "SELECT 1"));
        // Passes as long as closing a null connection throws nothing.
        MySqlAdapter.CloseConnection(null);
    }

    @Test
    public void failedLoginGivesNullConnection() {
        // Wrong credentials yield null rather than an exception.
        assertNull(MySqlAdapter.openConnection(URL, USER, PASSWORD + "-wrong"));
    }
}
