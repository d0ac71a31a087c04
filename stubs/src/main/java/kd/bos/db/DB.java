/*
 * Stand-in for the host platform's database access (kd.bos, not available here). The SQL goes as
 * written, with its parameters, to an in-memory H2 database over JDBC, committed per statement or
 * per transaction of the TX stand-in; reset(), which the runner calls at the start of each run,
 * lays the schema anew: this project's tables from gm-schema.sql, the other module's from
 * cfm-schema.sql.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;

public class DB {

    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);
    private static Connection connection;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        for (Object[] params : paramsList) {
            execute(route, sql, params);
        }
    }

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }

    /** Holds the following statements until endTransaction; for the transaction stand-in. */
    public static synchronized void beginTransaction() {
        try {
            connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Commits or rolls back the held statements and commits each statement again. */
    public static synchronized void endTransaction(boolean rollback) {
        try {
            if (rollback) {
                connection().rollback();
            }
            connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Drops every table and runs the schema again: an empty database. */
    public static synchronized void reset() {
        try {
            try (Statement st = connection().createStatement()) {
                st.execute("drop all objects");
            }
            for (String script : new String[]{"gm-schema.sql", "cfm-schema.sql"}) {
                try (InputStream in = DB.class.getClassLoader().getResourceAsStream(script); Statement st = connection.createStatement()) {
                    for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!statement.trim().isEmpty()) {
                            st.execute(statement);
                        }
                    }
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:tmc;DB_CLOSE_DELAY=-1");
        }
        return connection;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
