/*
 * Fills a project dashboard form with budget and supervision data for the project that the
 * passed-in record references through its "pro" field. Each grid loader clears an entry grid on
 * the form model and queries the project's bills by project and source type. It then copies
 * selected fields into new rows built from that grid's own row type, writes them to the entry
 * cache and refreshes the grid in the view. External budget execution is not copied into a grid;
 * it is embedded as a read-only list form inside a container panel. Helper methods walk budget
 * item parent chains and turn a budget item record into a display row with remaining amount and
 * rate. The methods share no state of their own, only the form's model and view.
 */
package kd.pmgt.pmba.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;

/**
 * Form plugin holding the dashboard's data-loading steps; each loader clears its grid before
 * filling it, so calling a loader again replaces its rows instead of appending to them.
 */
public class ProjectKanBanUI  extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {

    /**
     * 初始化项目控制数据表格
     */
    private void initProBudgetData(DynamicObject proApp) {
        // 初始化项目内部预算表格
        initInBudgetData(proApp);
        // 初始化项目总预算表格数据
        initOutTotalBudgetData(proApp);
        // 初始化项目年度预算表格数据
        initOutYearBudgetData(proApp);
        // 初始化外部预算执行表格数据
        initOutBudgetPerformData(proApp);

    }
    /**
     * 初始化项目内部预算表格
     * @param proApp
     */
    protected void initInBudgetData(DynamicObject proApp) {
        // Clearing first is what keeps a repeated call from duplicating the bill list rows.
        this.getModel().deleteEntryData("inbudgetlistentry");
        //根据项目ID查询项目预算表得到预算单ID
        DynamicObject project = proApp.getDynamicObject("pro");
        // Every filter in this method depends on the project's primary key, so proApp must carry a
        // non-null "pro" reference or getPkValue throws a NullPointerException.
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());//项目
        // This filter is reused further down, so the approved-bill lookup is restricted to the
        // same source type as the list.
        QFilter sourceTypeFilter = new QFilter("sourcetype","=", BudgetSourceTypeEnum.IN.getValue());
        //从内部预算和总预算是收支合一的 所以需要多个过滤条件 过滤出内部预算单
        DynamicObjectCollection inBudgetDyColl = QueryServiceHelper.query("pmas_inbudget", "id",new QFilter[]{proFilter,sourceTypeFilter});
        // Only ids are queried first; load then returns the full bills whose fields the loop
        // reads. No sort is given here, unlike the total and year queries, so the order is
        // whatever the query returns.
        DynamicObject[] inBudgetBills = BusinessDataServiceHelper.load(inBudgetDyColl.stream().map(s-> s.get("id")).toArray(),EntityMetadataCache.getDataEntityType("pmas_inbudget"));
        // 预算汇总表
        DynamicObjectCollection inbudgetListEntryDC = this.getModel().getEntryEntity("inbudgetlistentry");
        // New rows are built from the grid's own row type so that the keys set below match the
        // grid's fields.
        DynamicObjectType inBudgetDt = inbudgetListEntryDC.getDynamicObjectType();
        for (DynamicObject inBudget : inBudgetBills) {
            DynamicObject inBudgetEntry = new DynamicObject(inBudgetDt);
            inBudgetEntry.set("inbudgetstage", inBudget.get("budgetstage"));
            inBudgetEntry.set("inbudgettype", inBudget.get("type"));
            inBudgetEntry.set("inbudgetisvalid", inBudget.get("isvalid"));
            inBudgetEntry.set("inbudgetbillno", inBudget.get("billno"));
            inBudgetEntry.set("inbudgetversion", inBudget.get("version"));
            inBudgetEntry.set("inbudgetyear", inBudget.get("year"));
            inBudgetEntry.set("inbudgetorg", inBudget.get("org"));
            inBudgetEntry.set("inbudgetbillstatus", inBudget.get("billstatus"));
            inBudgetEntry.set("inbudgetcreateorg", inBudget.get("createorg"));
            inBudgetEntry.set("inbudgetcreator", inBudget.get("creator"));
            inBudgetEntry.set("inbudgetcreatedate", inBudget.get("createtime"));
            // The bill id is kept on the row alongside the display fields.
            inBudgetEntry.set("inbudgetid", inBudget.get("id"));
            inbudgetListEntryDC.add(inBudgetEntry);
        }
        // Rows added directly to the collection are not shown until the entry cache is updated and
        // the view refreshed; both calls are needed.
        this.getModel().updateEntryCache(inbudgetListEntryDC);
        this.getView().updateView("inbudgetlistentry");

        /* 项目内部预算表格 */
        this.getModel().deleteEntryData("inbudgetentry");
        // Hides the performbillentry grid every time this loader runs.
        this.getView().setVisible(Boolean.FALSE, new String[]{"performbillentry"});
        // Together with the validity filter, this narrows the detail grid to an audited, valid
        // bill of the inner source type.
        QFilter billstatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter isvalidFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());

        // Only the listed fields are loaded, so any new field read from inBudgetObj below must
        // also be added to this string. The result is null when no bill matches.
        DynamicObject inBudgetObj = BusinessDataServiceHelper.loadSingle("pmas_inbudget",
                "currency,treeentryentity,treeentryentity.pid,budgetitemname,budgetamount,budgetitem,descriptionentry",
                new QFilter[]{proFilter, billstatusFilter, isvalidFilter, sourceTypeFilter});
        DynamicObjectCollection inbudgetEntryEntity = this.getModel().getEntryEntity("inbudgetentry");
        // 预算汇总金额
        BigDecimal totalInBudgetAmt = BigDecimal.ZERO;
        // When no bill matches, the detail grid stays empty and the total stays zero, so no footer
        // is set below.
        if (inBudgetObj != null) {
            DynamicObject currency = inBudgetObj.getDynamicObject("currency"); //币别
            DynamicObjectCollection inbudgetTreeEntry = inBudgetObj.getDynamicObjectCollection("treeentryentity");
            DynamicObjectType inBudgetDts = inbudgetEntryEntity.getDynamicObjectType();
            for (DynamicObject inbudgetTreeEntryObj : inbudgetTreeEntry) {
                DynamicObject inBudget = new DynamicObject(inBudgetDts);// 获取inbudget的类型

                // Copying the entry's id and pid keeps the parent-child tree structure in the
                // display grid.
                inBudget.set("id", inbudgetTreeEntryObj.getPkValue());
                inBudget.set("pid", inbudgetTreeEntryObj.getLong("pid"));
                inBudget.set("budgetitemname", inbudgetTreeEntryObj.get("budgetitemname")); //预算项目名称
                inBudget.set("instageamount", inbudgetTreeEntryObj.get("budgetamount")); //预算金额
                inBudget.set("inbudgetitem", inbudgetTreeEntryObj.get("budgetitem")); //预算科目
                inBudget.set("indescription", inbudgetTreeEntryObj.get("descriptionentry")); //描述
                inBudget.set("incurrency", currency); //币别
                // Only rows with pid 0 are summed, so child amounts are not counted on top of
                // their roots. For example, a root of 100 with children of 60 and 40 gives a total
                // of 100, not 200.
                if(inbudgetTreeEntryObj.getLong("pid")==0){
                    totalInBudgetAmt = totalInBudgetAmt.add(inbudgetTreeEntryObj.getBigDecimal("budgetamount"));
                }
                inbudgetEntryEntity.add(inBudget);
            }
        }
        this.getModel().updateEntryCache(inbudgetEntryEntity);
        this.getView().updateView("inbudgetentry");

        // 表格底数统计金额 begin
        EntryGrid inEntryGrid = this.getControl("inbudgetentry");
        // Maps a grid field key to the formatted text shown in that column's footer.
        Map<String, String> inFloatBottomData = new HashMap<>(16);
        // The footer is set only when rows exist and the total is positive; a zero or negative
        // total leaves it unset.
        if (inbudgetEntryEntity.size() > 0 && totalInBudgetAmt.compareTo(BigDecimal.ZERO) > 0) {
            // Reading the currency from the first row is enough because every row received the
            // same bill currency.
            DynamicObject currency = inbudgetEntryEntity.get(0).getDynamicObject("incurrency");
            // The total is formatted according to the bill's currency before it is placed in the
            // instageamount column footer.
            inFloatBottomData.put("instageamount", CurrencyFormatUtil.getAfterFormatString(currency, totalInBudgetAmt));
            inEntryGrid.setFloatButtomData(inFloatBottomData);
        }
        // 表格底数统计金额 end
    }

    /**
     * 初始化项目总预算表格数据
     * @param proApp
     */
    protected void initOutTotalBudgetData(DynamicObject proApp) {
        // Same clear, query, load, copy and refresh sequence as the inner budget list, applied to
        // total budget bills.
        this.getModel().deleteEntryData("totalbudgetlistentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());//项目
        // Restricts the list to bills of the total source type.
        QFilter sourceTypeFilter = new QFilter("sourcetype","=", BudgetSourceTypeEnum.TOTAL.getValue());
        // The ids come back sorted by audit date, newest first.
        DynamicObjectCollection totalBudgetDyColl = QueryServiceHelper.query("pmas_totalbudget", "id", new QFilter[]{proFilter,sourceTypeFilter},"auditdate desc");
        DynamicObject[] totalBudgetBills = BusinessDataServiceHelper.load(totalBudgetDyColl.stream().map(s-> s.get("id")).toArray(),EntityMetadataCache.getDataEntityType("pmas_totalbudget"));
        DynamicObjectCollection totalBudgetlistEntryEntity = this.getModel().getEntryEntity("totalbudgetlistentry");
        DynamicObjectType totalBudgetDt = totalBudgetlistEntryEntity.getDynamicObjectType();
        for (DynamicObject totalBudget : totalBudgetBills) {
            DynamicObject totalBudgetEntry = new DynamicObject(totalBudgetDt);
            totalBudgetEntry.set("totalbudgetbillno",totalBudget.get("billno") );
            totalBudgetEntry.set("totalbudgetstage", totalBudget.get("budgetstage"));
            totalBudgetEntry.set("totalbudgettype", totalBudget.get("type"));
            // The row's amount is taken from the bill's totalamount field.
            totalBudgetEntry.set("totalbudgetamount", totalBudget.get("totalamount"));
            totalBudgetEntry.set("totalbudgetisvalid", totalBudget.get("isvalid"));
            totalBudgetEntry.set("totalbudgetversion", totalBudget.get("version"));
            totalBudgetEntry.set("totalbudgetorg", totalBudget.get("org"));
            totalBudgetEntry.set("totalbudgetbillstatus", totalBudget.get("billstatus"));
            totalBudgetEntry.set("totalbudgetcreator", totalBudget.get("creator"));
            totalBudgetEntry.set("totalbudgetcreateorg", totalBudget.get("createorg"));
            totalBudgetEntry.set("totalbudgetcreatedate", totalBudget.get("createtime"));
            totalBudgetEntry.set("totalbudgetauditor",totalBudget.get("auditor"));
            totalBudgetEntry.set("totalbudgetauditdate",totalBudget.get("auditdate"));
            totalBudgetEntry.set("totalbudgetcurrency",totalBudget.get("currency"));
            // The bill id is stored on the row next to the display fields.
            totalBudgetEntry.set("totalbudgetid",totalBudget.get("id"));
            totalBudgetlistEntryEntity.add(totalBudgetEntry);
        }
        // The cache update and view refresh are both needed before the new rows appear.
        this.getModel().updateEntryCache(totalBudgetlistEntryEntity);
        this.getView().updateView("totalbudgetlistentry");
    }
    /**
     * 初始化项目年度预算表格数据
     * @param proApp
     */
    protected void initOutYearBudgetData(DynamicObject proApp) {
        // Same pattern again, applied to yearly bills of the pmas_outbudget entity.
        this.getModel().deleteEntryData("yearbudgetlistentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());//项目
        // Uses the OUT source type, the same value that is passed as paydirection to the execution
        // list below.
        QFilter sourceTypeFilter = new QFilter("sourcetype","=", BudgetSourceTypeEnum.OUT.getValue());
        // The ids are sorted by audit date, newest first.
        DynamicObjectCollection yearBudgetDyColl = QueryServiceHelper.query("pmas_outbudget", "id",new QFilter[]{proFilter,sourceTypeFilter},"auditdate desc");
        DynamicObject[] yearBudgetBills = BusinessDataServiceHelper.load(yearBudgetDyColl.stream().map(s-> s.get("id")).toArray(),EntityMetadataCache.getDataEntityType("pmas_outbudget"));
        // 预算汇总表
        DynamicObjectCollection yearbudgetListEntryEntity = this.getModel().getEntryEntity("yearbudgetlistentry");
        DynamicObjectType yearBudgetDt = yearbudgetListEntryEntity.getDynamicObjectType();
        for (DynamicObject yearBudget : yearBudgetBills) {
            DynamicObject yearBudgetEntry = new DynamicObject(yearBudgetDt);
            yearBudgetEntry.set("yearbudgetstage", yearBudget.get("budgetstage"));
            yearBudgetEntry.set("yearbudgettype", yearBudget.get("type"));
            yearBudgetEntry.set("yearbudgetisvalid", yearBudget.get("isvalid"));
            yearBudgetEntry.set("yearbudgetbillno", yearBudget.get("billno"));
            yearBudgetEntry.set("yearbudgetversion", yearBudget.get("version"));
            // Unlike the other two lists, the year list also carries the project reference.
            yearBudgetEntry.set("yearbudgetproject", yearBudget.get("project"));
            yearBudgetEntry.set("yearbudgetyear", yearBudget.get("year"));
            yearBudgetEntry.set("yearbudgetorg", yearBudget.get("org"));
            yearBudgetEntry.set("yearbudgetamount", yearBudget.get("totalamount"));
            yearBudgetEntry.set("yearbudgetbillstatus", yearBudget.get("billstatus"));
            yearBudgetEntry.set("yearbudgetcreateorg", yearBudget.get("createorg"));
            yearBudgetEntry.set("yearbudgetcreator", yearBudget.get("creator"));
            yearBudgetEntry.set("yearbudgetcreatedate", yearBudget.get("createtime"));
            yearBudgetEntry.set("yearbudgetcurrency",yearBudget.get("currency"));
            yearBudgetEntry.set("yearbudgetid",yearBudget.get("id"));
            yearbudgetListEntryEntity.add(yearBudgetEntry);
        }
        // The cache update and view refresh are both needed before the new rows appear.
        this.getModel().updateEntryCache(yearbudgetListEntryEntity);
        this.getView().updateView("yearbudgetlistentry");
    }
    /**
     * 初始化外部预算执行表格
     */
    protected void initOutBudgetPerformData(DynamicObject proApp) {
        DynamicObject project = proApp.getDynamicObject("pro");
        // Instead of filling a grid, this opens the budget execution list embedded in the
        // dashboard.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("pmas_projectbudgetperform");
        // InContainer together with the target key places the list inside the budgetperformpanelap
        // panel rather than a new page or tab.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("budgetperformpanelap");
        // The list opens in view status, so it is read-only.
        listShowParameter.setStatus(OperationStatus.VIEW);///设置为查看状态
        // The list receives the project id and the OUT direction value as custom parameters.
        listShowParameter.setCustomParam("projectId",project.getPkValue());
        listShowParameter.setCustomParam("paydirection",BudgetSourceTypeEnum.OUT.getValue());
        this.getView().showForm(listShowParameter);

        // After showForm, the embedded view can be looked up by its page id; the null check skips
        // the panel tweaks if it cannot be found.
        IFormView formView = this.getView().getView(listShowParameter.getPageId());
        if(formView!=null){
            // Hides the list's field set and filter panels.
            formView.setVisible(false,"fieldsetpanelap", "filterpanel");
            // Pushes the visibility changes made on the child view to the client.
            this.getView().sendFormAction(formView);
        }
    }
    /**
     * 遍历取所有预算项目（不论层级）
     * @param budgets             查询出来的预算科目
     * @param loadIdSet           已加载进来的预算项目IDSet
     * @return                    所有需要加载出来的预算科目实体
     */
    protected DynamicObject[] findAllBudgets(DynamicObject[] budgets, Set<Long> loadIdSet) {
        //第一次初始化
        if(loadIdSet == null) {
            // Only the first call passes null; recursive calls reuse the same set so that ids
            // already collected are never loaded again.
            loadIdSet = new HashSet<>(budgets.length);
        }

        // Collects the parents referenced by this batch; the ones already loaded are removed
        // before querying.
        Set<Long> parentIdSet = new HashSet<>(budgets.length);

        for(DynamicObject budget : budgets) {
            long parentId = budget.getLong("parent");
            // Both checks must pass, so entries with no parent or a parent of 0 count as roots and
            // add nothing here.
            if (budget.get("parent") != null && parentId != 0L) {
                parentIdSet.add(parentId);
            }
            //记录已加载进来的预算项目ID
            loadIdSet.add(budget.getLong("id"));
        }
        //获取之前已加载进来的父节点科目
        parentIdSet.removeAll(loadIdSet);
        //还有没加载进来的父节点，需要取加载父节点科目信息
        if(!parentIdSet.isEmpty()) {
            //获取父节点的科目记录
            DynamicObject[] parentBudgets = BusinessDataServiceHelper.load(
                    "pmas_projectbudgetperform",
                    "name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, "
                            + "project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, "
                            + "controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency",
                    new QFilter[] {new QFilter("id", "in", parentIdSet) }
            );
            //将本次需要加载进来的科目集合上之前加载的科目集合
            DynamicObject[] totalBudgets = new DynamicObject[budgets.length + parentBudgets.length];
            // Input items come first and newly loaded parents after them, and the merged array is
            // passed to the next round. For example, leaf C has parent B: round one loads B, whose
            // parent is A; round two loads A, whose parent is 0; round three finds no missing
            // parent and returns [C, B, A].
            System.arraycopy(budgets, 0, totalBudgets, 0, budgets.length);
            System.arraycopy(parentBudgets, 0, totalBudgets, budgets.length, parentBudgets.length);
            //递归继续获取有父预算项目的预算项目记录
            return findAllBudgets(totalBudgets, loadIdSet);
        }

        // With no missing parents, the array returned holds the input items plus every ancestor
        // gathered so far; an input without parents comes back unchanged.
        return budgets;
    }
    /**
     * 获取所有的父科目ID
     * @param totalBudgets            所有的预算科目
     * @return                        父科目ID
     */
    protected Set<Long> getAllParents(DynamicObject[] totalBudgets) {
        // Duplicate parent ids collapse in the set; an empty array gives an empty set.
        Set<Long> parentIdSet = new HashSet<>(16);
        for(DynamicObject budget : totalBudgets) {
            long parentId = budget.getLong("parent");
            // Uses the same root test as findAllBudgets: a null or zero parent is not collected.
            if(budget.get("parent") != null && parentId != 0L) {
                parentIdSet.add(parentId);
            }
        }
        return parentIdSet;
    }
    /**
     * 将预算项目记录转换为需要展示的预算项目实体
     * @param budget       基础预算项目
     * @param parentIdSet  父预算项目
     * @return             需要展示的预算项目实体
     */
    protected DynamicObject buildBudgetEntry(DynamicObject budget, DynamicObjectType dynamicObjectType, Set<Long> parentIdSet) {
        // The row is built from the caller's grid type, and its id is the budget record's primary
        // key.
        DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
        budgetEntry.set("id", budget.getPkValue());
        // pid is set only when a parent is present; otherwise it keeps the row type's default.
        if(budget.get("parent") != null) {
            budgetEntry.set("pid", budget.getLong("parent"));
        }
        budgetEntry.set("name", budget.get("name"));
        budgetEntry.set("budgetamount", budget.get("budgetamount"));
        budgetEntry.set("remindamt", budget.get("remindamt"));
        budgetEntry.set("controlamt", budget.get("controlamt"));
        budgetEntry.set("occupyamt", budget.get("occupyamt"));
        budgetEntry.set("performamt", budget.get("performamt"));
        //可用预算
        BigDecimal remainAmt = budget.getBigDecimal("budgetamount").subtract(budget.getBigDecimal("occupyamt"));
        budgetEntry.set("remainamt", remainAmt);
        BigDecimal amount = budget.getBigDecimal("budgetamount");
        //可用预算率（相对于预算金额）
        if(amount.compareTo(BigDecimal.ZERO) != 0){
            // The rate is a ratio kept to 10 decimal places, rounded half up; for example, 700 /
            // 1000 gives 0.7000000000.
            budgetEntry.set("remainrate", remainAmt.divide(amount, 10, RoundingMode.HALF_UP));
        }
        budgetEntry.set("budgetcurrency", budget.get("currency"));

        return budgetEntry;
    }
    /**
     * 监理履职
     */
    protected boolean initSupervisionData(DynamicObject proApp) {
        // Returns whether the supervision grid was filled; on every false path the grid has
        // already been cleared but not refreshed.
        DynamicObject project = proApp.getDynamicObject("pro");
        // 清空单据体
        this.getModel().deleteEntryData("spventryentity");
        //判断项目下是否存在监理履职
        QFilter proFilter = new QFilter("billproject", "=", project.getPkValue());//项目
        // A cheap existence check runs first, so the heavier load is skipped for projects with no
        // supervision bill at all.
        boolean exists = QueryServiceHelper.exists("pmfs_supervisperform", new QFilter[]{proFilter});
        if(!exists) {
            return false;
        }
        QFilter billstatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Only the audited bill is loaded, and only the listed entry fields; anything new that is
        // read below must be added here.
        DynamicObject spvPerformObj = BusinessDataServiceHelper.loadSingle("pmfs_supervisperform",
                "superentryentity,superentryentity.projectstage,superentryentity.workitem,superentryentity.estimateendtime,"
                        + "superentryentity.actualendtime,superentryentity.itemwarninglight,superentryentity.hiddendata,superentryentity.deleted",
                new QFilter[]{proFilter, billstatusFilter});
        if(spvPerformObj == null) {
            //项目下不存在已审核的监理履职
            return false;
        }
        DynamicObjectCollection superEntryEntity = spvPerformObj.getDynamicObjectCollection("superentryentity");
        // Counts the entries skipped as hidden or deleted.
        int showCount = 0;
        List<DynamicObject> showList = new ArrayList<>(superEntryEntity.size());
        for(DynamicObject entryObj : superEntryEntity) {
            boolean isHiddenData = entryObj.getBoolean("hiddendata");
            boolean isDeleted = entryObj.getBoolean("deleted");
            if(isHiddenData || isDeleted) {
                showCount++;
                continue;
            }
            showList.add(entryObj);
        }
        // With 3 entries that are all hidden, 3 >= 3 returns false; an empty entry collection also
        // returns false, since 0 >= 0.
        if(showCount >= superEntryEntity.size()) {
            //不存在需要显示的数据
            return false;
        }
        // 监理引入履职
        DynamicObjectCollection spvEntryEntity = this.getModel().getEntryEntity("spventryentity");
        DynamicObjectType spvDt = spvEntryEntity.getDynamicObjectType();
        for(DynamicObject showSpv : showList) {
            DynamicObject spvObj = new DynamicObject(spvDt);
            // Each row keeps the source entry's id.
            spvObj.set("id", showSpv.getPkValue());
            spvObj.set("projectstage", showSpv.get("projectstage"));
            spvObj.set("itemwarninglight", showSpv.get("itemwarninglight"));
            spvObj.set("workitem", showSpv.get("workitem"));
            spvObj.set("estimateendtime", showSpv.get("estimateendtime"));
            spvObj.set("actualendtime", showSpv.get("actualendtime"));
            spvEntryEntity.add(spvObj);
        }
        // The cache update and view refresh are both needed before the rows appear.
        this.getModel().updateEntryCache(spvEntryEntity);
        this.getView().updateView("spventryentity");
        // 隐藏监理计划
        this.getView().setVisible(Boolean.FALSE, new String[]{"recordentryentity"});
        // True is returned only after rows were added and the recordentryentity grid was hidden.
        return true;
    }
}
