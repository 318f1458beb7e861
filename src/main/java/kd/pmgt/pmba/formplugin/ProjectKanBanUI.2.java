/*
 * Rebuilds the project kanban form's five document grids from one project approval record, then
 * points the task bill list at that project. The approval-plan rows are copied directly, with
 * must-input flags taken from the project kind's control setting. Process documents are filled
 * through ProjectKanbanUIHelper. For the newest checked approval adjustment (or else the approval
 * itself), for each checked approval audit and for each checked approval-filing audit, every
 * attachment is copied to a temp file, given a fresh attachment id, saved through the matching
 * grid's attachment control and re-read from bd_attachment so the grid row can reference it. The
 * grids are cleared first and their caches and views refreshed only at the end, so the form shows
 * the finished rows in one pass. The task list gets its filters: project, latest checked top-level
 * tasks, transaction type 001 and forced result documents.
 */
package kd.pmgt.pmba.formplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.common.helper.ProjectKanbanUIHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Project kanban form plugin.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {

	/**
	 * Used only to record the stack trace of an attachment save that threw, before the user is
	 * shown a tip.
	 */
	private static final Log logger = LogFactory.getLog(ProjectKanBanUI.class);

    /**
     * 项目文档数据获取
     */
    private void initProFileData(DynamicObject proApp) {
        // 清除项目文档基础数据
        getModel().deleteEntryData("approdataentry");
        // Together with the delete above, every grid this method fills is emptied first, so
        // calling it again rebuilds the rows instead of appending to the previous ones.
        getModel().deleteEntryData("processfileentry");
        getModel().deleteEntryData("approvalfileentry");
        getModel().deleteEntryData("auditfileentry");
        getModel().deleteEntryData("proauditfileentry");

        // proApp must carry non-null kind and pro references, because their primary keys drive
        // every query below.
        DynamicObject kind = proApp.getDynamicObject("kind");
        DynamicObject project = proApp.getDynamicObject("pro");
        // 查询立项计划工作分类控制信息
        QFilter kindFilter = new QFilter("projectkind", "=", kind.getPkValue());
        // Loads the control setting of this project kind; its two entry collections are reduced to
        // lookup maps keyed by base-data primary key.
        DynamicObject kindSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting",
                "attachtype,necessary,filetype,mustrecord",
                new QFilter[]{kindFilter}
        );
        // 看附表vs是否必录
        DynamicObjectCollection attachTypeSettingEntry = kindSetting.getDynamicObjectCollection("attachtypeentry");
        // Maps attachment-type pk to its necessary flag. Rows without an attachment type are
        // skipped, and if a type appears twice the later row's value wins.
        Map<Object,Integer> attachTypeToMustInputMap = new HashMap<>();
        if(attachTypeSettingEntry != null && attachTypeSettingEntry.size() > 0) {
            for(DynamicObject attachTypeEntryObj : attachTypeSettingEntry) {
                if(attachTypeEntryObj == null || attachTypeEntryObj.getDynamicObject("attachtype") == null) {
                    continue;
                }
                attachTypeToMustInputMap.put(attachTypeEntryObj.getDynamicObject("attachtype").getPkValue(), attachTypeEntryObj.getInt("necessary"));
            }
        }
        // 看附表vs是否必录
        DynamicObjectCollection fileTypeEntry = kindSetting.getDynamicObjectCollection("filetypeentry");
        // Maps file-type pk to its mustrecord flag; this map is only consumed by the
        // process-document helper below.
        Map<Object,Integer> fileTypeToMustInputMap = new HashMap<>();
        if(fileTypeEntry != null && fileTypeEntry.size() > 0) {
            for(DynamicObject fileTypeEntryObj : fileTypeEntry) {
                if(fileTypeEntryObj == null || fileTypeEntryObj.getDynamicObject("filetype") == null) {
                    continue;
                }
                fileTypeToMustInputMap.put(fileTypeEntryObj.getDynamicObject("filetype").getPkValue(), fileTypeEntryObj.getInt("mustrecord"));
            }
        }

        // 立项计划行数据
        DynamicObjectCollection attachTypeEntry = proApp.getDynamicObjectCollection("attachtypeentry");
        // Each attachment-type row of the approval plan becomes one approdataentry row whose id is
        // the source row's pk, so grid rows stay tied to the rows they were copied from.
        DynamicObjectCollection appDataEntryEntity = getModel().getEntryEntity("approdataentry");
        DynamicObjectType appDataDt = appDataEntryEntity.getDynamicObjectType();
        for(DynamicObject attachTypeEntryObj : attachTypeEntry) {
            DynamicObject appDataObj = new DynamicObject(appDataDt);
            appDataObj.set("id", attachTypeEntryObj.getPkValue());

            DynamicObject attachType = attachTypeEntryObj.getDynamicObject("attachtype");
            appDataObj.set("appattachtype", attachType);
            // get returns null when the kind setting does not list this attachment type, in which
            // case appnecessary stays unset.
            appDataObj.set("appnecessary", attachTypeToMustInputMap.get(attachType.getPkValue()));

            DynamicObjectCollection upAttchFileCols = attachTypeEntryObj.getDynamicObjectCollection("upfile");
            DynamicObjectCollection appAttachFileCols = appDataObj.getDynamicObjectCollection("appattachfile");
            DynamicObjectType appAttachFileDt = appAttachFileCols.getDynamicObjectType();
            // Only the file reference (fbasedataid) is copied into the new multi-value row, so
            // both rows point to the same stored attachment records.
            for(DynamicObject upAttchObj : upAttchFileCols) {
                DynamicObject appAttchFile = new DynamicObject(appAttachFileDt);
                appAttchFile.set("fbasedataid", upAttchObj.getDynamicObject("fbasedataid"));
                appAttachFileCols.add(appAttchFile);
            }

            appDataObj.set("appattachfile", appAttachFileCols);
            appDataEntryEntity.add(appDataObj);
        }

        // 项目过程文档
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] processDocObjs = BusinessDataServiceHelper.load("pmfs_projectprocessdoc",
                "billno, attachtype",
                new QFilter[]{projectFilter, statusFilter});
        // One ORM instance serves both id generation and the bd_attachment queries for all the
        // approval and audit sections below.
        ORM orm = ORM.create();
        DynamicObjectCollection processFileEntry = getModel().getEntryEntity("processfileentry");
        DynamicObjectType processFileDt = processFileEntry.getDynamicObjectType();
        for(DynamicObject processDocObj : processDocObjs) {
            ProjectKanbanUIHelper.updateProcessDocObj(processDocObj, orm, processFileDt, fileTypeToMustInputMap, processFileEntry, getView());
        }
        // 立项批复调整
        DynamicObjectCollection approvalFileEntry = getModel().getEntryEntity("approvalfileentry");
        DynamicObjectType approvalFileDt = approvalFileEntry.getDynamicObjectType();
        // Checked adjustments of the project, sorted by auditdate descending, so element 0 is the
        // most recently audited adjustment.
        QFilter filter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filter.and(new QFilter("pro", "=", project.getPkValue()));
        DynamicObject[] approvalAdjusts = BusinessDataServiceHelper.load("pmas_pro_approvaladjust",
                "id,billno,auditdate",
                new QFilter[]{filter},
                "auditdate desc");

        // The approval itself is loaded in any case: it is the fallback attachment source and its
        // pk keys the two audit queries further down.
        DynamicObject projectApp =  BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                "billno", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        List<Map<String, Object>> attachments;
        // Exactly one source feeds approvalfileentry. If any checked adjustment exists, only the
        // newest one's attachments are shown and the approval's own are not, even when that
        // adjustment has none, which leaves the grid empty. Example: two checked adjustments, the
        // second audited later: only the second's attachments are loaded.
        if(approvalAdjusts != null && approvalAdjusts.length > 0) {
            DynamicObject approvalAdjust = approvalAdjusts[0];
            List<Map<String,Object>> attachments1 = AttachmentServiceHelper.getAttachments("pmas_pro_approvaladjust", approvalAdjust.getPkValue(), "attachmentpanel");
            if(attachments1 != null && attachments1.size() > 0) {
                // 获取附件ID
                long[] ids = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments1.size());
                int idIndex = 0;
                for(Map<String, Object> attach : attachments1) {
                    String url = (String) attach.get("url");
                    String name = (String) attach.get("name");
                    // The attachment maps are changed in place: url is replaced with the temp copy
                    // returned by the helper, so saveAttachments below reads that copy under the
                    // new uid.
                    String tempUrl = ProjectKanbanUIHelper.saveAsTempFile(url, name);
                    attach.put("uid", String.valueOf(ids[idIndex++]));
                    attach.put("url", tempUrl);
                }
                // The grid row reuses the adjustment's pk as id and shows its bill number.
                DynamicObject approvalFileObject = new DynamicObject(approvalFileDt);
                approvalFileObject.set("id", approvalAdjust.getPkValue());
                approvalFileObject.set("approvalbillno", approvalAdjust.getString("billno"));

                DynamicObjectCollection attachCols = approvalFileObject.getDynamicObjectCollection("apppattachfile");
                // The grid's own attachment control supplies the attachment model; the save is
                // done under this page id and this form's entity name.
                AttachmentEdit attachmentField = (AttachmentEdit) this.getView().getControl("apppattachfile");
                List<DynamicObject> attachFileObjs;
                try {
                    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(), this.getView().getPageId(), this.getModel().getDataEntityType().getName(), attachments1);
                } catch (Exception e) {
                    StackTraceElement[] stackTraces = e.getStackTrace();
                    StringBuilder sb = new StringBuilder();
                    for(StackTraceElement stackTrace : stackTraces) {
                        sb.append(stackTrace.toString()).append("\r\n");
                    }
                    logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("项目信息调整文件“%s”传输错误。请通过关联单据查看附件。",
                                    "ProjectKanBanUI_27", "pmgt-pmba-formplugin", new Object[0]),
                            approvalAdjust.getString("billno")));
                    attachFileObjs = new ArrayList<>();
                }

                // Only the pks of the saved attachments are kept; the full bd_attachment rows are
                // then re-queried by id so they can be set as fbasedataid references.
                Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
                for(DynamicObject attachFileObj : attachFileObjs) {
                    attachSet.add(attachFileObj.getPkValue());
                }

                QFilter[] filters = {new QFilter("id", "in", attachSet)};
                DynamicObjectCollection attachFileCols = orm.query("bd_attachment", filters);
                for(DynamicObject attachFileObj : attachFileCols) {
                    attachCols.addNew().set("fbasedataid", attachFileObj);
                }
                if(attachCols.size() > 0) {
                    approvalFileObject.set("apppattachfile", attachCols);
                }
                approvalFileEntry.add(approvalFileObject);
            }
        } else {
            // Fallback when no checked adjustment exists: the same steps run on the approval bill,
            // so projectApp must exist here.
            attachments = AttachmentServiceHelper.getAttachments("pmas_pro_approval", projectApp.getPkValue(), "attachmentpanel");
            if(attachments != null && attachments.size() > 0) {
                // 获取附件ID
                long[] ids = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
                int idIndex = 0;
                for(Map<String, Object> attach : attachments) {
                    String url = (String) attach.get("url");
                    String name = (String) attach.get("name");
                    String tempUrl = ProjectKanbanUIHelper.saveAsTempFile(url, name);
                    attach.put("uid", String.valueOf(ids[idIndex++]));
                    attach.put("url", tempUrl);
                }
                DynamicObject approvalFileObject = new DynamicObject(approvalFileDt);
                // The row is keyed by the approval's pk and bill number instead of an
                // adjustment's.
                approvalFileObject.set("id", projectApp.getPkValue());
                approvalFileObject.set("approvalbillno", projectApp.getString("billno"));

                DynamicObjectCollection attachCols = approvalFileObject.getDynamicObjectCollection("apppattachfile");
                AttachmentEdit attachmentField = (AttachmentEdit) this.getView().getControl("apppattachfile");
                List<DynamicObject> attachFileObjs;
                try {
                    // Saved through the same apppattachfile control as the adjustment branch,
                    // since both feed the same grid.
                    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(), this.getView().getPageId(), this.getModel().getDataEntityType().getName(), attachments);
                } catch (Exception e) {
                    StackTraceElement[] stackTraces = e.getStackTrace();
                    StringBuilder sb = new StringBuilder();
                    for(StackTraceElement stackTrace : stackTraces) {
                        sb.append(stackTrace.toString()).append("\r\n");
                    }
                    logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("项目信息调整文件“%s”传输错误。请通过关联单据查看附件。",
                                    "ProjectKanBanUI_27", "pmgt-pmba-formplugin", new Object[0]),
                            projectApp.getString("billno")));
                    attachFileObjs = new ArrayList<>();
                }

                Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
                for(DynamicObject attachFileObj : attachFileObjs) {
                    attachSet.add(attachFileObj.getPkValue());
                }

                QFilter[] filters = {new QFilter("id", "in", attachSet)};
                DynamicObjectCollection attachFileCols = orm.query("bd_attachment", filters);
                for(DynamicObject attachFileObj : attachFileCols) {
                    attachCols.addNew().set("fbasedataid", attachFileObj);
                }
                approvalFileObject.set("apppattachfile", attachCols);
                approvalFileEntry.add(approvalFileObject);
            }

        }

        // 立项审批
        DynamicObjectCollection auditFileEntry = getModel().getEntryEntity("auditfileentry");
        DynamicObjectType auditFileDt = auditFileEntry.getDynamicObjectType();
        // Audits are matched on their project field holding the approval's pk as a string, not the
        // project's pk; only checked audits are read.
        projectFilter = new QFilter("project", "=", String.valueOf(projectApp.getPkValue()));
        statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] approvalAudits = BusinessDataServiceHelper.load("pmas_proj_audit",
                "billno",
                new QFilter[]{projectFilter, statusFilter});
        // Every checked audit that has attachments gets its own auditfileentry row; audits without
        // attachments produce no row.
        if(approvalAudits != null && approvalAudits.length > 0) {
            for(DynamicObject approvalAudit : approvalAudits) {
                attachments = AttachmentServiceHelper.getAttachments("pmas_proj_audit", approvalAudit.getPkValue(), "attachmentpanel");
                if(attachments != null && attachments.size() > 0) {
                    // 获取附件ID
                    long[] ids = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
                    int idIndex = 0;
                    for(Map<String, Object> attach : attachments) {
                        String url = (String) attach.get("url");
                        String name = (String) attach.get("name");
                        String tempUrl = ProjectKanbanUIHelper.saveAsTempFile(url, name);
                        attach.put("uid", String.valueOf(ids[idIndex++]));
                        attach.put("url", tempUrl);
                    }
                    DynamicObject auditFileObject = new DynamicObject(auditFileDt);
                    // Row identity is the audit's pk, with its bill number shown beside the files.
                    auditFileObject.set("id", approvalAudit.getPkValue());
                    auditFileObject.set("auditbillno", approvalAudit.getString("billno"));

                    DynamicObjectCollection attachCols = auditFileObject.getDynamicObjectCollection("auditattachfile");
                    // Saving goes through the auditattachfile control so the files land in that
                    // grid's attachment model.
                    AttachmentEdit attachmentField = (AttachmentEdit) this.getView().getControl("auditattachfile");
                    List<DynamicObject> attachFileObjs;
                    try {
                        attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(), this.getView().getPageId(), this.getModel().getDataEntityType().getName(), attachments);
                    } catch (Exception e) {
                        StackTraceElement[] stackTraces = e.getStackTrace();
                        StringBuilder sb = new StringBuilder();
                        for(StackTraceElement stackTrace : stackTraces) {
                            sb.append(stackTrace.toString()).append("\r\n");
                        }
                        logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("立项审批附件“%s”传输错误。请通过关联单据查看附件。",
                                        "ProjectKanBanUI_28", "pmgt-pmba-formplugin", new Object[0]),
                                approvalAudit.getString("billno")));
                        attachFileObjs = new ArrayList<>();
                    }

                    Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
                    for(DynamicObject attachFileObj : attachFileObjs) {
                        attachSet.add(attachFileObj.getPkValue());
                    }

                    QFilter[] filters = {new QFilter("id", "in", attachSet)};
                    DynamicObjectCollection attachFileCols = orm.query("bd_attachment", filters);
                    for(DynamicObject attachFileObj : attachFileCols) {
                        attachCols.addNew().set("fbasedataid", attachFileObj);
                    }
                    if(attachCols.size() > 0) {
                        auditFileObject.set("auditattachfile", attachCols);
                    }
                    auditFileEntry.add(auditFileObject);
                }
            }
        }
        // 项目核准及备案审批条线
        DynamicObjectCollection proAuditFileEntry = getModel().getEntryEntity("proauditfileentry");
        DynamicObjectType proAuditFileDt = proAuditFileEntry.getDynamicObjectType();
        // Filing audits are linked through proapp to the approval's pk; again only checked bills
        // are read.
        projectFilter = new QFilter("proapp", "=", projectApp.getPkValue());
        statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] proAudits = BusinessDataServiceHelper.load("pmas_pro_app_audit",
                "billno",
                new QFilter[]{projectFilter, statusFilter});

        if(proAudits != null && proAudits.length > 0) {
            for(DynamicObject proAudit : proAudits) {
                attachments = AttachmentServiceHelper.getAttachments("pmas_pro_app_audit", proAudit.getPkValue(), "attachmentpanel");
                if(attachments != null && attachments.size() > 0) {
                    // 获取附件ID
                    long[] ids = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
                    int idIndex = 0;
                    for(Map<String, Object> attach : attachments) {
                        String url = (String) attach.get("url");
                        String name = (String) attach.get("name");
                        String tempUrl = ProjectKanbanUIHelper.saveAsTempFile(url, name);
                        attach.put("uid", String.valueOf(ids[idIndex++]));
                        // Unlike the other sections, each map here also carries this form's entity
                        // id and the current data entity's pk, tying the saved attachments to this
                        // kanban bill.
                        attach.put("entityNum", getView().getEntityId());
                        attach.put("billPkId", String.valueOf(getModel().getDataEntity().getPkValue()));
                        attach.put("url", tempUrl);
                    }
                    DynamicObject proAuditObject = new DynamicObject(proAuditFileDt);
                    // One proauditfileentry row per filing audit that has attachments, keyed by
                    // the audit's pk.
                    proAuditObject.set("id", proAudit.getPkValue());
                    proAuditObject.set("proauditbillno", proAudit.getString("billno"));

                    DynamicObjectCollection attachCols = proAuditObject.getDynamicObjectCollection("proauditattachfile");
                    AttachmentEdit attachmentField = (AttachmentEdit) this.getView().getControl("proauditattachfile");
                    List<DynamicObject> attachFileObjs;
                    try {
                        attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(), this.getView().getPageId(), this.getModel().getDataEntityType().getName(), attachments);
                    } catch (Exception e) {
                        StackTraceElement[] stackTraces = e.getStackTrace();
                        StringBuilder sb = new StringBuilder();
                        for(StackTraceElement stackTrace : stackTraces) {
                            sb.append(stackTrace.toString()).append("\r\n");
                        }
                        logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("核准审批附件“%s”传输错误。请通过关联单据查看附件。",
                                        "ProjectKanBanUI_29", "pmgt-pmba-formplugin", new Object[0]),
                                proAudit.getString("billno")));
                        attachFileObjs = new ArrayList<>();
                    }

                    Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
                    for(DynamicObject attachFileObj : attachFileObjs) {
                        attachSet.add(attachFileObj.getPkValue());
                    }

                    QFilter[] filters = {new QFilter("id", "in", attachSet)};
                    DynamicObjectCollection attachFileCols = orm.query("bd_attachment", filters);
                    for(DynamicObject attachFileObj : attachFileCols) {
                        attachCols.addNew().set("fbasedataid", attachFileObj);
                    }
                    if(attachCols.size() > 0) {
                        proAuditObject.set("proauditattachfile", attachCols);
                    }
                    proAuditFileEntry.add(proAuditObject);
                }
            }
        }

        // 更新项目任务列表界面
        List<QFilter> qFilters = new ArrayList<>();
        projectFilter = new QFilter("project.id", "=", project.getPkValue());
        qFilters.add(projectFilter);
        // Chained conditions: latest version only (islatest "1"), checked status, and relationtask
        // 0.
        QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
        qFilters.add(latestTaskFilter);
        // Restricts tasks to those linked to transaction type 001; see getTxTypeFilter for how the
        // ids are found.
        QFilter txTypeFilter = getTxTypeFilter();
        qFilters.add(txTypeFilter);
        // 过滤必做项
        QFilter isForceFilter = new QFilter("taskresultdocentry.force", "=", DefaultEnum.YES.getValue());
        qFilters.add(isForceFilter);
        // 绑定QFilter
        BillList billList = (BillList)this.getControl("billlistap");
        billList.getFilterParameter().setQFilters(qFilters);
        // 任务序号排序
        billList.getFilterParameter().setOrderBy("taskseq asc");
        billList.refreshData();

        // Caches and views are updated only after all five grids are rebuilt, so each grid is
        // redrawn once with its complete rows.
        getModel().updateEntryCache(appDataEntryEntity);
        getModel().updateEntryCache(processFileEntry);
        getModel().updateEntryCache(approvalFileEntry);
        getModel().updateEntryCache(auditFileEntry);
        getModel().updateEntryCache(proAuditFileEntry);
        getView().updateView("approdataentry");
        getView().updateView("processfileentry");
        getView().updateView("approvalfileentry");
        getView().updateView("auditfileentry");
        getView().updateView("proauditfileentry");
    }

    /**
     * 根据交易类型过滤
     */
    protected QFilter getTxTypeFilter() {
        // 仅展示项目交易类型是001的任务清单
        QFilter txTypeFilter = new QFilter("number", "=", "001");
        // Looks up the transaction type numbered 001; if none exists the query below is skipped
        // and the method returns null.
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype",
                "id", new QFilter[]{txTypeFilter});
        // The route key of the transaction type entity is used so the raw SQL runs on the database
        // that holds that entity's tables.
        String routeKey = EntityMetadataCache.getDataEntityType("pmpt_transactiontype").getDBRouteKey();
        // Reads the link table by type pk; only the fentryid column is used, and its values become
        // the ids in the returned filter.
        String sql = " select fpkid,fentryid,fbasedataid from t_pmpt_multitxtype where fbasedataid=? ";
        List<Object> paramsList = new ArrayList<>(1);
        List<Object> taskIds = new ArrayList<>();
        if(txType != null) {
            paramsList.add(txType.getPkValue());
            // The single bound parameter is the type's pk, passed as an Object array to match the
            // one placeholder.
            taskIds = DB.query(new DBRoute(routeKey), sql, paramsList.toArray(new Object[paramsList.size()]),new ResultSetHandler<List<Object>>() {
                @Override
                public List<Object> handle(ResultSet rs) throws Exception {
                    // Collects every fentryid as a long in row order; duplicates are kept, which
                    // does not change the in filter.
                    List<Object> result = new ArrayList<>(10);
                    while(rs.next()) {
                        result.add(rs.getLong("fentryid"));
                    }
                    return result;
                }
            });
        }
        // Returns null when no ids were found (type 001 missing or nothing linked), otherwise a
        // filter of id in the collected fentryid values.
        QFilter taskFilter = null;
        if(!taskIds.isEmpty()) {
            taskFilter = new QFilter("id", "in", taskIds);
        }
        return taskFilter;
    }


}
