/*
 * Reads stored bills and turns them either into rows for the kanban's grids or into maps added to
 * a history list the caller owns. Fund source rows are pushed into the model and the fundentry
 * grid is redrawn inside the helper, whereas process document rows are only added to the
 * collection the caller passes, leaving any model update to the caller. A process document's
 * attachments are copied to temporary files and saved again through the view's processattachfile
 * control, so that control must exist on the view. The bd_attachment records this produces are
 * then queried back and referenced from the new row.
 */
package kd.pmgt.pmba.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.form.IFormView;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目看板辅助方法
 */
public class ProjectKanbanUIHelper {

    /**
     * Receives attachment transfer and file copy failures; neither failure is rethrown to the
     * caller.
     */
    private static final Log logger = LogFactory.getLog(ProjectKanbanUIHelper.class);

    /**
     * 资金来源明细填入看板的 fundentry 表格：每个资金来源（只带主键，年度倒序）的每行资金明细一行，带上该来源的年度
     *
     * @param fundSources 资金来源
     * @param view        看板视图
     */
    public static void fullSourceData(DynamicObject[] fundSources, IFormView view) {
        // Rows are appended to whatever the grid already holds; nothing here clears it first.
        DynamicObjectCollection fundEntry = view.getModel().getEntryEntity("fundentry");
        for (DynamicObject fundSource : fundSources) {
            // loadSingle brings in the full bill, including its year and fundentry lines, which
            // the passed objects are not relied on to carry.
            DynamicObject source = BusinessDataServiceHelper.loadSingle(fundSource.getPkValue(), "pmas_projfundsource");
            for (DynamicObject sourceEntry : source.getDynamicObjectCollection("fundentry")) {
                // The row type comes from the kanban grid's own collection, so the fields set
                // below must exist on that grid.
                DynamicObject row = new DynamicObject(fundEntry.getDynamicObjectType());
                // The source's year is copied onto every line it owns; a 2026 source with lines
                // grant and own gives two rows, both with year 2026.
                row.set("year", source.get("year"));
                row.set("fundtype", sourceEntry.get("fundtype"));
                row.set("amount", sourceEntry.get("amount"));
                row.set("currententryamt", sourceEntry.get("currententryamt"));
                fundEntry.add(row);
            }
        }
        // The cache update puts the collection into the model, and updateView redraws the grid;
        // without the second call the new rows would not be shown.
        view.getModel().updateEntryCache(fundEntry);
        view.updateView("fundentry");
    }

    /**
     * 团队调整单的每行内部人员调整加入历史列表，日期为调整单的审核日期
     */
    public static void updateMemberMap(DynamicObject teamAdjust, List<HashMap<String, Object>> adjustEntries) {
        // One map per chteamentry line; a bill with no lines adds nothing to the list.
        for (DynamicObject entry : teamAdjust.getDynamicObjectCollection("chteamentry")) {
            HashMap<String, Object> memberMap = new HashMap<>();
            memberMap.put("chmember", entry.getDynamicObject("chmember"));
            memberMap.put("chrole", entry.getDynamicObject("chrole"));
            memberMap.put("chtelno", entry.get("chtelno"));
            memberMap.put("chnote", entry.get("chnote"));
            memberMap.put("ischargech", entry.getBoolean("ischargech"));
            // Map keys follow the kanban grid's field names, so the source field changetype is
            // stored under chchangetype.
            memberMap.put("chchangetype", entry.get("changetype"));
            memberMap.put("prerole", entry.getDynamicObject("prerole"));
            // Every map from one bill gets the same auditdate, which is what the history can be
            // ordered by.
            memberMap.put("date", teamAdjust.get("auditdate"));
            adjustEntries.add(memberMap);
        }
    }

    /**
     * 团队调整单的每行招商人员调整加入历史列表，日期为调整单的审核日期
     */
    public static void updateOutMemberMap(DynamicObject teamAdjust, List<HashMap<String, Object>> adjustEntries) {
        for (DynamicObject entry : teamAdjust.getDynamicObjectCollection("chteamouterentry")) {
            HashMap<String, Object> memberMap = new HashMap<>();
            // The member here is read as plain text, not as a user reference.
            memberMap.put("outchmember", entry.getString("outchmember"));
            memberMap.put("outchpartner", entry.getDynamicObject("outchpartner"));
            memberMap.put("outchroleobj", entry.getDynamicObject("outchroleobj"));
            memberMap.put("outchtelno", entry.get("outchtelno"));
            memberMap.put("outchnote", entry.get("outchnote"));
            // As above, keys are renamed to the grid's names: outchangetype becomes
            // outchchangetype and outchpreroleobj becomes outpreroleobj.
            memberMap.put("outchchangetype", entry.get("outchangetype"));
            memberMap.put("outpreroleobj", entry.getDynamicObject("outchpreroleobj"));
            // The date key is outdate here, kept apart from the date key of internal member maps.
            memberMap.put("outdate", teamAdjust.get("auditdate"));
            adjustEntries.add(memberMap);
        }
    }

    /**
     * 已审核的项目过程文档加一行 processfileentry：文件类型及其是否必录，附件复制为临时文件、取新 ID，经表格的附件字段保存后引用
     */
    public static void updateProcessDocObj(DynamicObject processDoc, ORM orm, DynamicObjectType rowType,
                                           Map<Object, Integer> fileTypeToMustInputMap, DynamicObjectCollection processFileEntry, IFormView view) {
        // The row keeps the document's primary key as its id.
        DynamicObject processFileObject = new DynamicObject(rowType);
        processFileObject.set("id", processDoc.getPkValue());
        processFileObject.set("processbillno", processDoc.getString("billno"));
        DynamicObject fileType = processDoc.getDynamicObject("attachtype");
        processFileObject.set("processfiletype", fileType);
        // With no file type, processnecessary stays unset; a type absent from the map also yields
        // null, because Map.get returns null.
        if (fileType != null) {
            processFileObject.set("processnecessary", fileTypeToMustInputMap.get(fileType.getPkValue()));
        }
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmfs_projectprocessdoc", processDoc.getPkValue(), "attachmentpanel");
        if (attachments != null && attachments.size() > 0) {
            // One id per attachment is generated in a single batch, and ids are consumed in list
            // order by idIndex.
            long[] ids = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
            int idIndex = 0;
            for (Map<String, Object> attach : attachments) {
                // Each attachment map is changed in place: url now points to a fresh copy, and uid
                // to the new id, before saving.
                attach.put("url", saveAsTempFile((String) attach.get("url"), (String) attach.get("name")));
                attach.put("uid", String.valueOf(ids[idIndex++]));
            }
            // The cast requires processattachfile to be an AttachmentEdit control on the view.
            AttachmentEdit attachmentField = (AttachmentEdit) view.getControl("processattachfile");
            List<DynamicObject> attachFileObjs;
            try {
                // Attachments are saved under the kanban's page id and its entity name.
                attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(), view.getPageId(), view.getModel().getDataEntityType().getName(), attachments);
            } catch (Exception e) {
                logger.error(String.format("ProjectKanbanUIHelper.updateProcessDocObj %s", e));
                view.showTipNotification(String.format(
                        ResManager.loadKDString("项目过程文档“%s”传输错误。请通过关联单据查看附件。",
                                "ProjectKanbanUIHelper_0", "pmgt-pmba-common", new Object[0]),
                        processDoc.getString("billno")));
                attachFileObjs = new ArrayList<>();
            }
            // Only primary keys are kept, to query the stored bd_attachment records by id.
            Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
            for (DynamicObject attachFileObj : attachFileObjs) {
                attachSet.add(attachFileObj.getPkValue());
            }
            DynamicObjectCollection attachCols = processFileObject.getDynamicObjectCollection("processattachfile");
            for (DynamicObject attachFileObj : orm.query("bd_attachment", new QFilter[]{new QFilter("id", "in", attachSet)})) {
                // Each attachment found becomes a new element of the row's multi-attachment
                // collection, referenced through fbasedataid.
                attachCols.addNew().set("fbasedataid", attachFileObj);
            }
        }
        // The row is added whether or not the document had attachments.
        processFileEntry.add(processFileObject);
    }

    /**
     * 把 url 处的附件复制为名为 name 的临时文件，返回其 url；读不到附件时记日志并原样返回 url，使随后的保存失败而给出提示
     */
    public static String saveAsTempFile(String url, String name) {
        // try-with-resources closes the input stream; the random UUID directory keeps two copies
        // with the same file name from colliding.
        try (InputStream in = FileService.getInputStream(url)) {
            return FileService.upload("tempfile/" + UUID.randomUUID() + "/" + name, in);
        } catch (IOException e) {
            logger.error(String.format("ProjectKanbanUIHelper.saveAsTempFile %s: %s", url, e));
            return url;
        }
    }
}
