/*
 * Stand-in for the host platform's API: no resource bundles here, so the default text is the text.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
