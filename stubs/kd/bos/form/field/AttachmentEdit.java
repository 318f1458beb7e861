/*
 * Stand-in for the host platform's API: an attachment field. Its attachment model stores each
 * file under its uid as a bd_attachment record (id, name, url, size) in the stand-in's store, and
 * throws when a file can't be read.
 */
package kd.bos.form.field;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileService;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentEdit extends Control {
    public AttachmentEdit(String key, IFormView view) {
        super(key, view);
    }

    public AttachmentModel getAttachmentModel() {
        return new AttachmentModel();
    }

    public static class AttachmentModel {
        public List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityName, List<Map<String, Object>> attachments) throws IOException {
            List<DynamicObject> saved = new ArrayList<>();
            for (Map<String, Object> attachment : attachments) {
                String url = (String) attachment.get("url");
                long size = 0;
                try (InputStream in = FileService.getInputStream(url)) {
                    while (in.read() >= 0) {
                        size++;
                    }
                }
                DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_attachment"));
                record.set("id", Long.parseLong((String) attachment.get("uid")));
                record.set("name", attachment.get("name"));
                record.set("url", url);
                record.set("size", size);
                BusinessDataServiceHelper.save(record);
                saved.add(record);
            }
            return saved;
        }
    }
}
