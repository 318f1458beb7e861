/*
 * Stand-in for the host platform's API: the route of a database, by key; the stand-in's one
 * database serves every route.
 */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
