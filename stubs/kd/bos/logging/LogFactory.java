/*
 * Stand-in for the host platform's API: gives a log named after a class.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
