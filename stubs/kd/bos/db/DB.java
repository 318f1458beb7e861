/*
 * Stand-in for the host platform's API: raw SQL on one in-memory H2 database that serves every
 * route. Its tables come from schema.sql beside this file on first use; a run fills them with
 * execute.
 */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

public class DB {
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
            InputStream in = DB.class.getResourceAsStream("schema.sql");
            String schema = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            try (Statement st = connection.createStatement()) {
                for (String sql : schema.replaceAll("--[^\n]*", "").split(";")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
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

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** How a run fills the host's tables. */
    public static int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
