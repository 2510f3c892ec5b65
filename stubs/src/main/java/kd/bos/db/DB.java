// Stand-in for the host platform (kd.bos): raw SQL on an embedded H2 database (in memory, MySQL mode),
// whose tables come from the schema file db/schema.sql on the classpath; and id generation.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class DB {

    private static final AtomicLong IDS = new AtomicLong(1000000000000L);
    private static Connection connection;

    /**
     * The table is ignored: all ids come from one in-process counter that restarts at the same
     * value on each run, unlike the host, whose ids stay unique across runs.
     */
    public static long genLongId(Object table) {
        return IDS.incrementAndGet();
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(Object table, int count) {
        return genGlobalLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        return execute(route, sql, values);
    }

    /**
     * The route is ignored and the statement runs on one shared auto-commit connection outside any
     * TX scope, so markRollback does not undo it, unlike the host, where SQL joins the running
     * transaction.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(trim(sql))) {
            bind(ps, params);
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(trim(sql))) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(trim(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), typeOf(md.getColumnClassName(i + 1)));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(new RowMeta(fields), rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static DataType typeOf(String className) {
        switch (className) {
            case "java.lang.Long":
                return DataType.LongType;
            case "java.lang.Integer":
                return DataType.IntegerType;
            case "java.math.BigDecimal":
                return DataType.BigDecimalType;
            case "java.lang.Boolean":
                return DataType.BooleanType;
            case "java.sql.Timestamp":
                return DataType.TimestampType;
            case "java.sql.Date":
                return DataType.DateType;
            case "java.lang.String":
                return DataType.StringType;
            default:
                return DataType.AnyType;
        }
    }

    private static String trim(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:host;MODE=MySQL;DB_CLOSE_DELAY=-1", "sa", "");
            InputStream in = DB.class.getClassLoader().getResourceAsStream("db/schema.sql");
            if (in != null) {
                try (Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name()); Statement st = connection.createStatement()) {
                    sc.useDelimiter(";");
                    while (sc.hasNext()) {
                        String stmt = sc.next().replaceAll("(?m)^--.*$", "").trim();
                        if (!stmt.isEmpty()) {
                            st.execute(stmt);
                        }
                    }
                }
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
        return connection;
    }
}
