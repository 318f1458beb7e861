/*
 * Stand-in for the host platform's API: the attachments of a bill's attachment panel, as maps of
 * url, name and size. A run stores them with upload; each read hands out copies.
 */
package kd.bos.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.fileservice.FileService;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new HashMap<>();

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> attachment : ATTACHMENTS.getOrDefault(formId + "|" + QFilter.text(pkId) + "|" + attachKey, new ArrayList<>())) {
            result.add(new HashMap<>(attachment));
        }
        return result;
    }

    /** How a run stores a file as an attachment of a bill's panel. */
    public static Map<String, Object> upload(String formId, Object pkId, String attachKey, String name, byte[] content) throws IOException {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", FileService.upload("attachments/" + UUID.randomUUID() + "/" + name, new ByteArrayInputStream(content)));
        attachment.put("name", name);
        attachment.put("size", (long) content.length);
        ATTACHMENTS.computeIfAbsent(formId + "|" + QFilter.text(pkId) + "|" + attachKey, k -> new ArrayList<>()).add(attachment);
        return attachment;
    }

    /** Forgets all stored attachments. */
    public static void clear() {
        ATTACHMENTS.clear();
    }
}
