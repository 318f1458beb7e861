/*
 * Stand-in for the host platform's API: the attachment server's address, from the setting
 * kd.attachment.server (default on localhost), joined with a path.
 */
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return System.getProperty("kd.attachment.server", "http://localhost:8080/attachment/") + path;
    }
}
