/*
 * Plain stand-in for the host platform's API: there is no session here, so the url comes back as it is.
 */
package kd.bos.session;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url;
    }
}
