/*
 * Backs a project kanban page that reacts to grid cell clicks and draws a key-task strip.
 * cellClick sends clicks on the outbudgetentry grid to checkBill and clicks on the spventryentity
 * grid to viewSuperVisionHyperLink. Each of those clears a detail entry, then refills it from
 * stored budget-perform or supervision-finish records. Each also toggles a page-cache key holding
 * the id of the row now expanded, so clicking the same row again collapses it. updateCruxFlex and
 * contractHyperLinkClick are called from subclasses or other events to paint up to ten task nodes
 * or open a contract kanban tab.
 */
package kd.pmgt.pmba.formplugin;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SupervisionIdentTypeEnum;

/**
 * Form plugin for the project kanban page.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements  HyperLinkClickListener, CellClickListener {

    /**
     * Expands or collapses the perform bills of one outbudgetentry row. It loads the
     * pmas_projectbudgetperform record whose key equals the row's key and copies qualifying
     * perform entries into performbillentry.
     */
    protected void checkBill(int rowIndex) {
        //展开的时候
        DynamicObjectCollection performBillEntryEntity = this.getModel().getEntryEntity("performbillentry");
        // The detail entry is emptied and its cache updated before the toggle check. Both the
        // collapse and the expand paths therefore start from an empty grid.
        performBillEntryEntity.clear();
        this.getModel().updateEntryCache(performBillEntryEntity);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("outbudgetentry",rowIndex);
        String checkBillId = (String) this.getPageCache().get("checkbillid");
        // If the clicked row's id matches the stored "checkbillid", the row is already expanded.
        // Removing the key leaves the grid empty, which collapses it. For example, clicking row 3
        // twice fills the grid and then clears it, while clicking row 2 and then row 4 reloads for
        // row 4.
        if( kd.bos.dataentity.utils.StringUtils.equals(checkBillId,rowEntity.getPkValue().toString()) ){
            this.getPageCache().remove("checkbillid");
        }else {
            // Row 0 is the budget total row and has no perform record. It still makes the grid
            // visible and records its id, but the grid stays empty.
            this.getView().setVisible(Boolean.TRUE, new String[]{"performbillentry"});

            //等于0是预算总计那一行
            if (rowIndex != 0) {
                //查找预算绩效表，使用项目预算rowEntity.getPkValue()
                DynamicObject budgetPerform = BusinessDataServiceHelper.loadSingle(rowEntity.getPkValue(), "pmas_projectbudgetperform");
                // With no perform record for this budget key, nothing is added. The row id is
                // still cached below.
                if (budgetPerform != null) {
                    DynamicObject currency = budgetPerform.getDynamicObject("currency");
                    DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
                    for (DynamicObject performEntryObj : performEntry) {
                        // buildPerformEntry returns null for entries that do not qualify, and
                        // those are skipped.
                        DynamicObject performEntryObject = buildPerformEntry(performEntryObj, performBillEntryEntity.getDynamicObjectType(), currency);
                        if (performEntryObject != null) {
                            performBillEntryEntity.add(performEntryObject);
                        }
                    }
                    // The entry cache is refreshed and the view redrawn only after every row is
                    // added, so the client gets one update.
                    this.getModel().updateEntryCache(performBillEntryEntity);
                    this.getView().updateView("performbillentry");
                }
            }
            // Remembering the expanded row lets the next click on the same row take the collapse
            // branch.
            this.getPageCache().put("checkbillid", rowEntity.getPkValue().toString());
        }
    }

    /**
     * Maps one stored perform entry onto a new row of the given entry type. The field names match
     * one for one, and the record-level currency is added as billcurrency.
     */
    protected DynamicObject buildPerformEntry(DynamicObject performEntryObj, DynamicObjectType dynamicObjectType, DynamicObject currency) {
        //构建对象，使用项目预算performEntryObj.getPkValue()
        DynamicObject billType = performEntryObj.getDynamicObject("billtype");
        // A row is built only when performtype is true or the bill type number is
        // pmct_applymentpay or pmco_procostsplit. Every other entry yields null.
        if (performEntryObj.getBoolean("performtype")
                || (billType != null && billType.getString("number").equals("pmct_applymentpay"))
                || (billType != null && billType.getString("number").equals("pmco_procostsplit"))) {
            DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
            budgetEntry.set("id", performEntryObj.getPkValue());
            budgetEntry.set("billtype", billType);
            budgetEntry.set("billno", performEntryObj.getString("billno"));
            budgetEntry.set("billname", performEntryObj.getString("billname"));
            budgetEntry.set("billamt", performEntryObj.getBigDecimal("billamt"));
            budgetEntry.set("billstatus", performEntryObj.getString("billstatus"));
            budgetEntry.set("billcreator", performEntryObj.getDynamicObject("billcreator"));
            budgetEntry.set("billcreatedate", performEntryObj.getDate("billcreatedate"));
            budgetEntry.set("billauditor", performEntryObj.getDynamicObject("billauditor"));
            budgetEntry.set("billauditdate", performEntryObj.getDate("billauditdate"));
            budgetEntry.set("billid", performEntryObj.getLong("billid"));
            // billcurrency is left unset when the perform record has no currency.
            if (currency != null) {
                budgetEntry.set("billcurrency", currency);
            }
            return budgetEntry;
        }
        // Returning null instead of an empty object lets checkBill filter rows with a simple null
        // check.
        return null;
    }

    //监督任务--查看监督单对应内容
    protected void viewSuperVisionHyperLink(int rowIndex) {

        // Works like checkBill for the supervision grid. It keeps the id of the expanded
        // spventryentity row under "viewbillId" and fills recordentryentity from matching
        // pmfs_supervisionfinish bills.
        DynamicObjectCollection recordEntryEntity = this.getModel().getEntryEntity("recordentryentity");//监督记录单
        recordEntryEntity.clear();
        this.getModel().updateEntryCache(recordEntryEntity);

        //获取需要展开监督记录的监督任务单号
        DynamicObject spvEntryRowEntity = this.getModel().getEntryRowEntity("spventryentity",rowIndex);
        String viewBillId = (String) this.getPageCache().get("viewbillId");
        // A second click on the same supervision row removes the cache key, and the record grid
        // stays cleared.
        if( kd.bos.dataentity.utils.StringUtils.equals(viewBillId,spvEntryRowEntity.getPkValue().toString()) ){
            this.getPageCache().remove("viewbillId");
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"recordentryentity"});
            //查找对应的监督记录单：工作项指向选中行的监督任务 && 单据状态为已审核 && 标识类型不为未审核
            QFilter workItemFilter = new QFilter("workitem", "=", spvEntryRowEntity.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter idenTypeFilter = new QFilter("identificationtype", "!=", SupervisionIdentTypeEnum.UNAUDIT.getValue());
            // The three filters are combined with AND: the work item is the selected row, the bill
            // is audited, and the identification type is not the unaudited value. Only the four
            // listed fields are loaded, and these are the ones copied below.
            DynamicObject[] finishRecords = BusinessDataServiceHelper.load("pmfs_supervisionfinish",
                    "billno, sysbill, bizbillno,bizbillid",
                    new QFilter[]{workItemFilter, statusFilter, idenTypeFilter});
            DynamicObjectType dt = recordEntryEntity.getDynamicObjectType();
            for (DynamicObject finishRecord : finishRecords) {
                DynamicObject finishRecordObj = new DynamicObject(dt);
                finishRecordObj.set("id", finishRecord.getPkValue());
                finishRecordObj.set("supervisionfinishno", finishRecord.getString("billno"));//监督记录单的单号
                finishRecordObj.set("sysbill", finishRecord.getDynamicObject("sysbill"));//监督来源 bos业务单号
                finishRecordObj.set("bizbillno", finishRecord.getString("bizbillno"));//订单单号
                finishRecordObj.set("bizbillid", finishRecord.getString("bizbillid"));//单据id
                recordEntryEntity.add(finishRecordObj);
            }

            // Storing the id before the refresh means a repeat click on this row takes the
            // collapse branch.
            this.getPageCache().put("viewbillId", spvEntryRowEntity.getPkValue().toString());
            this.getModel().updateEntryCache(recordEntryEntity);
            this.getView().updateView("recordentryentity");
        }

    }

    /**
     * Paints a strip of at most ten key-task nodes, cruxtasknodeap0 to cruxtasknodeap9, from the
     * first ten tasks. Slot i uses the colorap, tasknamelabel and planendtimeap controls with the
     * same suffix.
     */
    protected void updateCruxFlex( DynamicObject[] taskArr){
        //先都隐藏,然后根据现有数据设置
        int i = 0;
        // All ten slots are hidden first, so slots beyond the array length stay hidden. With four
        // tasks, slots 4 to 9 remain invisible.
        for(i = 0;i < 10;i++){
            this.getView().setVisible(Boolean.FALSE, new String[]{"cruxtasknodeap" + i});
        }
        // The i <= 9 bound caps the loop at ten tasks, and any later entries in taskArr are
        // ignored.
        for(i = 0;i < taskArr.length && i <= 9;i++){
            String completionStatus = taskArr[i].getString("completionstatus");
            if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(),completionStatus)){
                // Each known completion status sets the "bc" property of colorap i to a fixed
                // color. A status that matches none of the six branches leaves that control's
                // metadata untouched.
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#FF585A");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }else if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#2DECE9");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }else if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.PROGRESSING.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#00BBFF");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }else if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.UNSTART.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#D2DBDE");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }else if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#83F348");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }else if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.ESTIMATEDELAY.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#FFC000");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }
            Label taskNameLabel = this.getControl("tasknamelabel"+i);
            taskNameLabel.setText(taskArr[i].getString("name"));
            Label planEndTimeLabel = this.getControl("planendtimeap"+i);
            // The plan end date is shown as year-month-day text.
            SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd");
            String planEndTimeString = f.format(taskArr[i].getDate("planendtime"));
            planEndTimeLabel.setText(planEndTimeString);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cruxtasknodeap" + i});
        }
    }

    /**
     * Opens the pmct_contractkanban form in a new main tab for the contract referenced by the
     * given field and row. The contract id is passed as the custom parameter "contractId". An
     * empty field opens nothing.
     */
    protected void contractHyperLinkClick(String fieldName,int rowIndex){
        DynamicObject contract = (DynamicObject) this.getModel().getValue(fieldName,rowIndex);
        if(contract != null){
            Map<Object, Object> customMap = new HashMap<>();
            customMap.put("contractId",contract.getPkValue().toString());
            Map<String,Object> map = new HashMap<>();
            map.put("formId","pmct_contractkanban");
            map.put("customParams",customMap);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            // The show type is set on the parameter built from the map before showForm is called.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    //支出预算行展开、查看监督单超链接
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        int rowIndex = cellClickEvent.getRow();
        String columnKey = cellClickEvent.getFieldKey();
        Control source = (Control) cellClickEvent.getSource();
        // The grid is told apart by its control key, and the column by its field key. The column
        // match ignores case, and clicks on any other grid or column are ignored.
        if(kd.bos.dataentity.utils.StringUtils.equals("spventryentity", source.getKey())){
            if("viewspvbill".equalsIgnoreCase(columnKey)){
                viewSuperVisionHyperLink(rowIndex);
            }
        }else if(kd.bos.dataentity.utils.StringUtils.equals("outbudgetentry", source.getKey())){
            if("checkbill".equalsIgnoreCase(columnKey)){
                checkBill(rowIndex);
            }
        }
    }

    /**
     * Double clicks have no effect. The method is present only to complete the CellClickListener
     * interface.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
