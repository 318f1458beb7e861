/*
 * Stand-in for the host platform's API: turns a query's result set into a value.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
