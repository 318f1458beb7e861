/*
 * Project board form plugin that caches the project's dynamic extension fields as JSON, embeds a
 * read-only dynamic-field form, and turns hyperlink clicks in its grids and task list into bill
 * pages or attachment downloads. getAllField builds a sorted field list from the project or its
 * adjustment bill and stores it in the page cache under "cache_dynamic_field_info".
 * getAllFieldFromCache reads that JSON back, preferring a copy passed in the form's custom
 * parameters. createSpecPanel passes such a string to the "pmas_dynamicfield" form shown inside
 * "professionalpanelap". hyperLinkClick dispatches on the clicked field name; resultNameHyperLink
 * goes from a task to its approved report, then its achievement entries, then the uploaded
 * document ids, then the attachment URLs, and downloads them.
 */
package kd.pmgt.pmba.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

/**
 * Handles hyperlink cells from several entry grids and from the task bill list "billlistap". Most
 * branches open the target bill in a new main tab, usually in view status.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {

    /**
     * 寻找所有的字段缓存到页面
     *
     * @param proAdjust 如填写参数菜调整视图下，需根据调整单读取动态字段信息
     */
    private void getAllField(DynamicObject proObject, DynamicObject[] proAdjust) {
        // Each map is one field keyed by fieldkey, showname, fieldtype, fieldvalue and
        // ismustinput, plus "<fieldkey>_groupId" for assist-data fields. The list keeps the
        // comparator's order.
        List<HashMap<String, Object>> result = new ArrayList<>();

        // 排序规则：长文本类型排列最后，其他按照序号排序
        Comparator<DynamicObject> dynamicObjectComparator = (d1, d2) -> {
            String fieldType1 = (String) d1.get("fieldtype");
            String fieldType2 = (String) d2.get("fieldtype");
            // When the types differ but neither is long text, or both share a type, the order
            // falls through to seq alone.
            if (!fieldType1.equals(fieldType2)) {
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType1)) {
                    return 1;
                }
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType2)) {
                    return -1;
                }
            }
            Integer seq1 = (Integer) d1.get("seq");
            Integer seq2 = (Integer) d2.get("seq");
            return seq1 - seq2;
        };

        // 有调整单时从调整单读取动态字段
        DynamicObject objectBill;
        // Only the first adjustment bill is used, so a non-null array must have at least one
        // element. It is reloaded in full by its pk so that its entryentity_dynamic rows are
        // available.
        if (proAdjust != null) {
            objectBill = BusinessDataServiceHelper.loadSingle(proAdjust[0].getPkValue(), "pmas_pro_approvaladjust");
        } else {
            objectBill = proObject;
        }
        DynamicObjectCollection proFieldObjects = objectBill.getDynamicObjectCollection("entryentity_dynamic");
        if (!proFieldObjects.isEmpty()) {
            // 重排顺序
            proFieldObjects.sort(dynamicObjectComparator);
            for (DynamicObject proField : proFieldObjects) {
                HashMap<String, Object> map = new HashMap<>();
                String fieldKey = proField.getString("fieldkey");
                map.put("fieldkey", fieldKey);
                map.put("showname", proField.get("fieldname"));
                map.put("fieldtype", proField.get("fieldtype"));
                map.put("fieldvalue", proField.get("fieldvalue"));
                // The required flag is stored as the text "true" or "false". A null flag fails
                // when it is unboxed for Boolean.toString.
                map.put("ismustinput", Boolean.toString((Boolean) proField.get("ismustinput")));
                // 扩展字段如果为辅助资料类型，保存该动态字段关联数据源结构相关信息
                if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(proField.get("fieldtype"))) {
                    // Assist-data fields also carry their group under a key derived from the field
                    // key, so the data source for that field can be found from the cached JSON.
                    map.put(fieldKey + "_groupId", proField.get("group"));
                }
                result.add(map);
            }
        }
        // The cache is written only when at least one field was found. With no fields, any JSON
        // cached earlier stays in place.
        if (this.getPageCache() != null && result.size() > 0) {
            String fieldInfo = JSONObject.toJSONString(result);
            this.getPageCache().put("cache_dynamic_field_info", fieldInfo);
        }
    }

    /**
     * 读取缓存动态字段信息
     */
    protected List<HashMap<String, Object>> getAllFieldFromCache() {
        JSONArray parse;
        JSONObject o;

        List<HashMap<String, Object>> result = null;

        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("cache_dynamic_field_info");
        String info;
        // A value passed in by the opener wins, and it is copied into this page's cache so later
        // calls still find it once only the cache is read.
        if (StringUtils.isNotEmpty(customParam)) {
            info = customParam;
            this.getPageCache().put("cache_dynamic_field_info", info);
        } else {
            info = this.getPageCache().get("cache_dynamic_field_info");
        }
        if (StringUtils.isNotEmpty(info)) {
            // The cached text must be a top-level JSON array of objects; any other shape fails on
            // the casts.
            parse = (JSONArray) JSONArray.parse(info);
            result = new ArrayList<>(10);
            for (int i = 0; i <= parse.size() - 1; i++) {
                o = (JSONObject) parse.get(i);
                HashMap<String, Object> temp = new HashMap<>();
                for (String str : o.keySet()) {
                    temp.put(str, o.getString(str));
                }
                result.add(temp);
            }
        }
        return result;
    }

    /**
     * 创建专业动态面板
     */
    private void createSpecPanel(String info) {
        this.getView().setVisible(Boolean.TRUE, "professionalpanelap");

        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmas_dynamicfield");

        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);


        parameter.getCustomParams().put("cache_dynamic_field_info", info);
        parameter.getCustomParams().put("field_enable", "false");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("professionalpanelap");
        this.getView().showForm(parameter);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        switch (fieldName) {
            // Both contract fields fall through to one handler. The field name is passed so the
            // handler can tell income from outcome.
            case "incomecontract":
                // 收入合同
            case "outcomecontract": // 支出合同
                contractHyperLinkClick(fieldName, rowIndex);
                break;
            case "supervisionfinishno":
                // The record entry row's own pk serves as the pk of the supervision finish bill.
                DynamicObject recordEntryRowEntity = this.getModel().getEntryRowEntity("recordentryentity", rowIndex);
                Object pk = recordEntryRowEntity.getPkValue();
                Map<String, Object> map = new HashMap<>();
                map.put("formId", "pmfs_supervisionfinish");
                map.put("pkId", pk.toString());

                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            case "bizbillno":
                DynamicObject recordEntryRowEntity1 = this.getModel().getEntryRowEntity("recordentryentity", rowIndex);
                // Two-level lookup: the row's sysbill reference holds another sysbill reference,
                // whose number becomes the form id. The bill pk comes from the row's bizbillid
                // text. Both references must be set.
                DynamicObject sysBillObj1 = recordEntryRowEntity1.getDynamicObject("sysbill");
                DynamicObject sysBill1 = sysBillObj1.getDynamicObject("sysbill");
                String formBillId1 = sysBill1.getString("number");

                Map<String, Object> map1 = new HashMap<>();
                map1.put("formId", formBillId1);
                map1.put("pkId", recordEntryRowEntity1.getString("bizbillid"));

                FormShowParameter parameter1 = FormShowParameter.createFormShowParameter(map1);
                parameter1.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter1);
                break;
            case "billno":
                billNoHyperLinkClick(rowIndex);
                break;
            case "processbillno":
                DynamicObject processEntryRow = this.getModel().getEntryRowEntity("processfileentry", rowIndex);
                // The process file row's pk is opened as a pmfs_projectprocessdoc bill through the
                // shared bill-parameter helper.
                BillShowParameter showParam = OpenPageUtils.buildBillShowParam(processEntryRow.getPkValue(), "pmfs_projectprocessdoc");
                this.getView().showForm(showParam);
                break;
            case "approvalbillno":
                DynamicObject approvalEntryRow = this.getModel().getEntryRowEntity("approvalfileentry", rowIndex);
                String approvalBillNo = approvalEntryRow.getString("approvalbillno");
                // The bill number decides the form: pmas_pro_approval if an approval with that
                // billno exists, otherwise the adjustment form. In both branches the pk passed is
                // the entry row's pk, not the pk of the loaded approval.
                DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("billno", "=", approvalBillNo)});
                if (approval != null) {
                    showParam = OpenPageUtils.buildBillShowParam(approvalEntryRow.getPkValue(), "pmas_pro_approval");
                } else {
                    showParam = OpenPageUtils.buildBillShowParam(approvalEntryRow.getPkValue(), "pmas_pro_approvaladjust");
                }
                this.getView().showForm(showParam);
                break;
            case "auditbillno":
                DynamicObject auditEntryRow = this.getModel().getEntryRowEntity("auditfileentry", rowIndex);
                // The audit and project-audit branches work alike. The row pk of each file entry
                // is opened in its own audit form.
                showParam = OpenPageUtils.buildBillShowParam(auditEntryRow.getPkValue(), "pmas_proj_audit");
                this.getView().showForm(showParam);
                break;
            case "proauditbillno":
                DynamicObject proAuditEntryRow = this.getModel().getEntryRowEntity("proauditfileentry", rowIndex);
                showParam = OpenPageUtils.buildBillShowParam(proAuditEntryRow.getPkValue(), "pmas_pro_app_audit");
                this.getView().showForm(showParam);
                break;
            case "resultname":
                resultNameHyperLink(event);
                break;
            case "name":
                // This branch reads the list's currently selected row rather than the event's row
                // index.
                BillList taskbilllist = this.getControl("billlistap");
                ListSelectedRow row = taskbilllist.getCurrentSelectedRowInfo();
                // A null primary key shows a two-second tip instead of opening the report-task
                // view.
                Long taskPk = (Long) row.getPrimaryKeyValue();
                if (taskPk != null) {
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("formId", "pmpt_reporttaskview");
                    paramMap.put("pkId", String.valueOf(taskPk));
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("任务已经被删除，请重新查询数据后再操作。", "ProjectKanBanUI_30", "pmgt-pmba-formplugin", new Object[0]), 2000);
                }
                break;
            // 项目目标单据编号
            case "billnumber":
                // billnumber is a reference field, so the cell value is the objective itself. Its
                // pk opens pmas_projectobjective read-only, and an empty cell does nothing.
                DynamicObject proObjective = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);

                if (proObjective != null) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(proObjective.getPkValue());
                    showParameter.setFormId("pmas_projectobjective");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            // 金额变更单 amtmodifyid 单据号字段amtmodifybillno
            case "amtmodifybillno":
                // The bill number cell is only the label; the hidden amtmodifyid column supplies
                // the pk. An id of 0 means no linked bill, so nothing opens.
                Long amtModifyBillId = (Long) this.getModel().getValue("amtmodifyid", rowIndex);
                if (amtModifyBillId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(amtModifyBillId);
                    showParameter.setFormId("pmas_approval_amtmodify");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            // 信息调整单 infoadjustid infoadjustbillno
            case "infoadjustbillno":
                // Same id-column pattern as the amount change: infoadjustid holds the pk of the
                // information adjustment bill.
                Long infoAdjustBillId = (Long) this.getModel().getValue("infoadjustid", rowIndex);
                if (infoAdjustBillId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(infoAdjustBillId);
                    showParameter.setFormId("pmas_pro_approvaladjust");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            case "inbudgetbillno":
                // 内部预算单 inbudgetid inbudgetbillno
                Long inBudgetId = (Long) this.getModel().getValue("inbudgetid", rowIndex);
                if (inBudgetId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(inBudgetId);
                    showParameter.setFormId("pmas_inbudget");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            case "totalbudgetbillno":
                // 全面预算单 totalbudgetid totalbudgetbillno
                Long totalBudgetId = (Long) this.getModel().getValue("totalbudgetid", rowIndex);
                if (totalBudgetId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(totalBudgetId);
                    showParameter.setFormId("pmas_totalbudget");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            case "yearbudgetbillno":
                // 年度预算单 yearbudgetid yearbudgetbillno
                Long yearBudgetId = (Long) this.getModel().getValue("yearbudgetid", rowIndex);
                if (yearBudgetId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(yearBudgetId);
                    showParameter.setFormId("pmas_outbudget");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            case "originalbillno":
                // 原始立项
                DynamicObject originalEntryRow = this.getModel().getEntryRowEntity("originapprovalentryentity", rowIndex);
                // The lookup uses column "originalbillNo" as written. Unlike approvalbillno, this
                // branch opens the loaded approval's own pk and marks the page with
                // openSource=viewOriginal. If no approval has that number, nothing happens.
                String originalBillNo = originalEntryRow.getString("originalbillNo");
                DynamicObject approvalObj = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("billno", "=", originalBillNo)});
                if (approvalObj != null) {
                    BillShowParameter showParameter = OpenPageUtils.buildBillShowParam(approvalObj.getPkValue(), "pmas_pro_approval");
                    showParameter.setCustomParam("openSource", "viewOriginal");
                    this.getView().showForm(showParameter);
                }
                break;
            case "regrebillbillno":
                // 财务入账单(内部收入确认)
                // 保存的实体ID字段：regrebillid，单号：regrebillbillno
                Long regReBillId = (Long) this.getModel().getValue("regrebillid", rowIndex);
                if (regReBillId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(regReBillId);
                    showParameter.setFormId("pmco_inrevrecognbill");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the clicked task in the list by row key, then locates document attachments through its
     * reports and downloads them, with a tip at each step that finds nothing.
     */
    private void resultNameHyperLink(HyperLinkClickEvent args) {
        BillList taskbilllist = this.getControl("billlistap");
        ListSelectedRowCollection rows = taskbilllist.getCurrentListAllRowCollection();
        // Matches the list row whose row key equals the clicked row index. If none matches, the
        // method returns with no message.
        Optional<ListSelectedRow> currentRow = rows.stream().filter(row -> row.getRowKey() == args.getRowIndex()).findFirst();
        if (!currentRow.isPresent()) {
            return;
        }
        Object taskid = currentRow.get().getPrimaryKeyValue();
        currentRow.get().getEntryPrimaryKeyValue();
        DynamicObject[] taskReports;
        List<Object> docEntryIdList = new ArrayList<>();
        //获取任务审核状态【已审核】状态的最新那份汇报
        List<QFilter> filters = new ArrayList<>();
        QFilter taskFilter = new QFilter("task", "=", taskid);
        filters.add(taskFilter);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filters.add(statusFilter);
        // Loads only the achievement entry fields of the task's audited reports, newest
        // modification first.
        taskReports = BusinessDataServiceHelper.load("pmpt_taskreport", "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency", filters.toArray(new QFilter[0]), "modifytime desc");
        if (taskReports == null || taskReports.length == 0) {
            // With no audited report for this task, the search moves to other versions that share
            // the same source task. A task with no source task stops here with the "not reported"
            // tip.
            DynamicObject lastTask = BusinessDataServiceHelper.loadSingle(taskid, "pmpt_task");
            DynamicObject sourceTask = lastTask.getDynamicObject("sourcetask");
            if (sourceTask == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务未开始汇报。", "ProjectKanBanUI_31", "pmgt-pmba-formplugin", new Object[0]), 2000);
                return;
            }
            // 查找同源任务的其他版本中最近一份带成果文档的汇报
            QFilter sourceTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
            QFilter excludeCurrFilter = new QFilter("id", "!=", taskid);
            // Other versions of the same source task, current one excluded, highest version first.
            // The first version whose audited reports contain any achievement entry replaces
            // taskReports. The id list is reset on every pass.
            DynamicObject[] tasks = BusinessDataServiceHelper.load("pmpt_task", "id", new QFilter[]{sourceTaskFilter, excludeCurrFilter}, "version desc"
            );
            List<Long> taskIds = Arrays.stream(tasks).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            for (Long taskId : taskIds) {
                QFilter task1Filter = new QFilter("task", "=", taskId);
                QFilter status1Filter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                DynamicObject[] task1Reports = BusinessDataServiceHelper.load("pmpt_taskreport", "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency", new QFilter[]{task1Filter, status1Filter}, "modifytime desc");
                docEntryIdList = new ArrayList<>();
                for (DynamicObject report : task1Reports) {
                    DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
                    if (!entries.isEmpty()) {
                        for (DynamicObject resultdoc : entries) {
                            docEntryIdList.add(resultdoc.getPkValue());
                        }
                    }
                }
                if (!docEntryIdList.isEmpty()) {
                    taskReports = task1Reports;
                    break;
                }
            }

        }
        //当前任务未汇报
        if (taskReports == null || taskReports.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务未开始汇报。", "ProjectKanBanUI_31", "pmgt-pmba-formplugin", new Object[0]), 2000);
            return;
        }
        // Gathers the pk of every achievement entry across all the chosen reports, in report
        // order.
        for (DynamicObject report : taskReports) {
            DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
            if (!entries.isEmpty()) {
                for (DynamicObject resultdoc : entries) {
                    docEntryIdList.add(resultdoc.getPkValue());
                }
            }
        }
        if (docEntryIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务未上传文档，下载失败。", "ProjectKanBanUI_32", "pmgt-pmba-formplugin", new Object[0]), 2000);
            return;
        }
        List<String> results = new ArrayList<>();
        // Queries T_PMPT_UPLOADDOC on the "cr" route once per entry and stops at the first entry
        // that yields any rows, so only one entry's documents are downloaded. Example: e1 returns
        // nothing, e2 returns [b1, b2]; e3 is never queried and results is [b1, b2].
        for (Object docEntryId : docEntryIdList) {
            if (!results.isEmpty()) {
                break;
            }
            String sql = "SELECT FBASEDATAID FROM T_PMPT_UPLOADDOC WHERE FENTRYID = ?";
            results = DB.query(new DBRoute("cr"), sql, new Object[]{docEntryId}, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> result = new ArrayList<>(10);
                    while (rs.next()) {
                        result.add(rs.getString(1));
                    }
                    return result;
                }
            });
        }
        if (results == null || results.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务未上传文档，下载失败。", "ProjectKanBanUI_32", "pmgt-pmba-formplugin", new Object[0]), 2000);
            return;
        }
        List<String> files;
        for (String basedataId : results) {
            String sql = "SELECT FURL FROM T_BD_ATTACHMENT WHERE FID =  ?";
            // Each document id must parse as a long. It is looked up in T_BD_ATTACHMENT on the
            // "basedata" route, and only the first URL is used, so an id with no attachment row
            // fails on get(0).
            files = DB.query(new DBRoute("basedata"), sql, new Object[]{Long.parseLong(basedataId)}, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> result = new ArrayList<>(10);
                    while (rs.next()) {
                        result.add(rs.getString(1));
                    }
                    return result;
                }
            });
            // The full attachment URL is session-encrypted before the download is triggered. Each
            // document id causes its own download.
            String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(files.get(0)));
            this.getView().download(attUrl);
        }
    }

    /**
     * The row's billtype reference supplies the form id through its number, and billid supplies
     * the pk. billtype must be set, or getString fails on null.
     */
    protected void billNoHyperLinkClick(int rowIndex) {
        // 业务对象Id
        Object billId = this.getModel().getValue("billid", rowIndex);
        // 业务对象类型
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype", rowIndex);
        String formId = billType.getString("number");
        BillShowParameter showParam = OpenPageUtils.buildBillShowParam(billId, formId);
        this.getView().showForm(showParam);
    }


}
