/*
 * Stand-in for the host platform's API: the attachment file store, a folder on this machine
 * named by the setting kd.attachment.dir (default: the temp folder). A url is a path in it.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {
    public static File getFile(String url) {
        return new File(System.getProperty("kd.attachment.dir", System.getProperty("java.io.tmpdir")), url);
    }

    public static InputStream getInputStream(String url) throws IOException {
        return new FileInputStream(getFile(url));
    }

    public static String upload(String url, InputStream in) throws IOException {
        File file = getFile(url);
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return url;
    }
}
