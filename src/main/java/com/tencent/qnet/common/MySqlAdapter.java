/*
 * Static helpers that run SQL over JDBC against a MySQL server. openConnection builds a
 * connection. query, queryVersion and execSQL each create and close their own Statement on a
 * connection the caller passes in, and CloseConnection releases it. The caller owns the
 * connection: it must open it first and close it when done, and every method accepts a null
 * connection. Failures are logged or printed and turned into null, 0 or false rather than thrown.
 */
package com.tencent.qnet.common;

import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySqlAdapter {
    /**
     * Loads the MySQL driver by class name, then appends the user, the password and the UTF-8
     * options to url as query parameters. Returns null, with the error logged, when the driver is
     * missing or the connection fails.
     */
    public static Connection openConnection(String url, String user, String password) {
        Connection conn = null;
        try {
            Class.forName("com.mysql.jdbc.Driver");
            conn = DriverManager.getConnection(String.format("%s?user=%s&password=%s&useUnicode=true&characterEncoding=utf-8",
                    url, user, password));
        }catch(ClassNotFoundException e) {
            Log.e(GlobalSettings.LOG_TAG, "Exception:" + e.getMessage());
        }catch(SQLException e) {
            Log.e(GlobalSettings.LOG_TAG, "Exception 111:" + e.getMessage());
        }
        return conn;
    }

    /**
     * Closes a non-null connection and ignores any SQLException raised by the close.
     */
    public static void CloseConnection(Connection conn)
    {
        if(conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Returns one map per row, keyed by the column names from the metadata, with values read by
     * getObject over columns 1 to colCount. Returns null for a null connection or when the query
     * throws, and an empty list when no rows match. If two columns share a name, the row keeps
     * only the last value.
     */
    public static List query(Connection conn, String sql)
    {
        List rtn = null;
        if(conn == null)
            return null;
        try {
            sql = new String(sql.getBytes("UTF-8"), "UTF-8");
        }catch (Exception exp)
        {
        }
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.createStatement();

            rs = stmt.executeQuery(sql);

            ResultSetMetaData metadata = rs.getMetaData();
            int colCount = metadata.getColumnCount();
            if (rs != null) {
                rtn = new ArrayList();
                while (rs.next()) {
                    Map row = new HashMap();
                    for (int i = 1; i <= colCount; i++) {
                        row.put(metadata.getColumnName(i), rs.getObject(i));
                    }
                    rtn.add(row);
                }
            } else {
                rtn = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs != null)
                    rs.close();
                if(stmt != null)
                    stmt.close();
            }catch (SQLException exp)
            {
            }
        }

        return rtn;
    }

    /**
     * Reads the CurVersion column of the first result row as an int, so a CurVersion of "12" gives
     * 12. Returns 0 for a null connection, an empty result or a SQLException. A non-numeric value
     * throws NumberFormatException out of the method.
     */
    public static int queryVersion(Connection conn, String sql)
    {
        int version = 0;
        if(conn == null)
            return 0;
        try {
            sql = new String(sql.getBytes("UTF-8"), "UTF-8");
        }catch (Exception exp)
        {
        }
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.createStatement();

            rs = stmt.executeQuery(sql);

            if (rs != null) {
                if(rs.next())
                {
                    String strVersion = rs.getString(rs.findColumn("CurVersion"));
                    version = Integer.valueOf(strVersion);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs != null)
                    rs.close();
                if(stmt != null)
                    stmt.close();
            }catch (SQLException exp)
            {
            }
        }

        return version;
    }

    /**
     * Returns true once execute finishes without a SQLException, whether the statement produced
     * rows or an update count. A failure is logged and gives false.
     */
    public static boolean execSQL(Connection conn, String sql)
    {
        if(conn == null)
            return false;
        try {
            sql = new String(sql.getBytes("UTF-8"), "UTF-8");
        }catch (Exception exp)
        {
        }
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            boolean rtn = false;
            if(stmt != null) {
                stmt.execute(sql);
                rtn = true;
            }
            return rtn;
        } catch (SQLException e) {
            Log.e(GlobalSettings.LOG_TAG, "Insert Exception:" + e.getMessage());
            return false;
        }finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
    }

}
