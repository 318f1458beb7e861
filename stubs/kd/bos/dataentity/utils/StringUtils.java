/*
 * Stand-in for the host platform's API: the two string helpers the code calls.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
