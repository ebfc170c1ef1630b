// Stand-in for the host platform: runs the given SQL unchanged on one in-memory H2 database (tables from metadata/*-tables.sql).
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.SqlParameter;

/** Routes are ignored; names are lower case; the SQL dialect is H2's MSSQLServer mode. */
public class DB {

    private static final String URL = "jdbc:h2:mem:kdstub;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static final String[] FILES = {"metadata/host-tables.sql", "metadata/far-tables.sql"};
    private static Connection conn;

    private static synchronized Connection conn() throws SQLException {
        if (conn == null) {
            conn = DriverManager.getConnection(URL);
            createTables();
        }
        return conn;
    }

    private static void createTables() throws SQLException {
        for (String file : FILES) {
            InputStream in = DB.class.getClassLoader().getResourceAsStream(file);
            if (in == null) {
                continue;
            }
            try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";"); Statement st = conn.createStatement()) {
                while (s.hasNext()) {
                    String sql = s.next().replaceAll("(?m)--.*$", "").trim();
                    if (!sql.isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        }
    }

    /** For tests: drops every table and creates the declared ones again. */
    public static synchronized void reset() {
        try (Statement st = conn().createStatement()) {
            conn.setAutoCommit(true);
            st.execute("DROP ALL OBJECTS");
            createTables();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void begin() {
        try {
            conn().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void end(boolean commit) {
        try {
            if (commit) {
                conn().commit();
            } else {
                conn().rollback();
            }
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Date) ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** Parameters may be plain values or SqlParameters, bound by position. */
    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static void execute(DBRoute route, String sql) {
        update(route, sql, null);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] n = new int[params.size()];
        for (int i = 0; i < n.length; i++) {
            n[i] = update(route, sql, params.get(i));
        }
        return n;
    }

    public static synchronized List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        try (ResultSet rs = conn().getMetaData().getColumns(null, null, table.toLowerCase(), null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // This stub reads every row into memory before it builds the DataSet, so nothing stays
        // open once this returns. The platform's DataSet reads from the database as it is iterated
        // and has to be closed.
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            DataType[] types = new DataType[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1);
                types[i] = type(md.getColumnType(i + 1));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = types[i] == DataType.DateType ? rs.getDate(i + 1) : types[i] == DataType.TimestampType ? rs.getTimestamp(i + 1) : rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return Algo.create(algoKey).createDataSet(new Input[]{new CollectionInput(RowMetaFactory.createRowMeta(names, types), rows)});
        });
    }

    private static DataType type(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }
}
