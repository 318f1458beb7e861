/*
 * Stand-in for the host platform's API: a log that writes to standard error.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " " + message);
    }
}
