/*
 * Fills a project dashboard detail form from a project approval record (proApp), whose "pro" field
 * holds the project itself. initBaseData fills the header fields, preferring the newest audited
 * info adjustment over the approval for dates and address. It also sums fund-source amounts, loads
 * the project leader, stage milestones and close dates, and builds the crux-node grid through
 * updateCruxNodeEntry. initInRevRecognBillDta and initModifyInfoData each clear their entry grids,
 * reload the project's related bills newest first, then push the rows to the entry cache and
 * refresh the view. Every method reads proApp.getDynamicObject("pro"), so proApp must carry a
 * loaded project; the form model and the page cache are the shared state.
 */
package kd.pmgt.pmba.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.business.helper.ProjectInitiationHelper;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import org.apache.commons.lang3.StringUtils;

/**
 * 项目看板详情页面
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {

	/**
	 * Task type id compared with pmpt_task "tasktype" in both the existence check and the task
	 * load of updateCruxNodeEntry, so changing it changes which tasks become crux-node rows.
	 */
	private static final Object TASKTYPE_CRUXNODE_ID = 681750946157443072L;

	/**
	 * Fills the header from proApp, with currency and crux nodes set first. proAdjust stays null
	 * when no audited adjustment exists and is passed as such to getAllField. The page cache key
	 * "cache_dynamic_field_info" is read only after that call, so whatever is stored there by then
	 * decides whether the specialty panel is built or hidden.
	 */
	private void initBaseData(DynamicObject proApp) {
		IDataModel model = this.getModel();

		this.updateProjectCurrencyInfo(proApp);
		this.updateCruxNodeEntry(proApp);
		DynamicObject project = proApp.getDynamicObject("pro");
		// The project must have a status, because its number later picks the close-date branch.
		DynamicObject proStatus = (DynamicObject) project.getDynamicObject("prostatus");
		QFilter filterPro = new QFilter("pro", "=", project.getPkValue());
		QFilter filterSta = new QFilter("billstatus", "=", "C");
		// Only adjustment bills of this project in status "C" count; when none exist, every date
		// and address value below comes from proApp instead.
		boolean existAdjust = QueryServiceHelper.exists("pmas_pro_approvaladjust", new QFilter[] { filterPro, filterSta });
		DynamicObject[] proAdjust = null;
		if (existAdjust) {
			proAdjust = BusinessDataServiceHelper.load("pmas_pro_approvaladjust",
					"id,planbegindate,planenddate,proaddress,proadmindivision", new QFilter[] { filterPro, filterSta }, "version desc");

			// Sorted by version descending, so index 0 is the highest version; with versions 1, 2
			// and 3, the dates of version 3 are shown.
			model.setValue("planbegindate", proAdjust[0].getDate("planbegindate"));
			model.setValue("planenddate", proAdjust[0].getDate("planenddate"));
			model.setValue("proaddress", proAdjust[0].getString("proaddress"));
			model.setValue("proadmindivision", proAdjust[0].get("proadmindivision"));
		} else {
			model.setValue("planbegindate", proApp.getDate("planbegindate"));
			model.setValue("planenddate", proApp.getDate("planenddate"));
			model.setValue("proaddress", proApp.getString("proaddress"));
			model.setValue("proadmindivision", proApp.get("proadmindivision"));
		}

		model.setValue("pronumber", project.getString("number"));
		model.setValue("project", project);
		model.setValue("parentpro", project.getDynamicObject("parent")); 
		model.setValue("group", proApp.getDynamicObject("kind"));
		model.setValue("org", proApp.getDynamicObject("org"));
		model.setValue("department", proApp.getDynamicObject("department")); 
		model.setValue("syscreateorg", proApp.getDynamicObject("syscreateorg"));
		model.setValue("accountorg", proApp.getDynamicObject("accountorg"));
		model.setValue("prostatus", project.getDynamicObject("prostatus"));
		model.setValue("projectlevel", proApp.get("projectlevel"));
		model.setValue("projectset", proApp.get("projectset")); 
		model.setValue("incontract", proApp.get("incontract"));
		getModel().setValue("proproposal", proApp.get("proproposal"));
		getModel().setValue("bugproname", proApp.get("bugproname"));
		getModel().setValue("proctrltype", proApp.get("proctrltype"));
		getModel().setValue("assetratio", proApp.get("assetratio"));
		getModel().setValue("isreport", proApp.get("isreport"));
		getModel().setValue("reportorg", proApp.get("reportorg"));
		getModel().setValue("repaudstatus", proApp.get("repaudstatus"));

		// Only a fund source flagged valid for the project is used; otherwise the budget falls
		// back to the approval amounts.
		QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
		projectFilter.and(new QFilter("isvalid", "=", true));
		boolean isFundSources = QueryServiceHelper.exists("pmas_projfundsource", new QFilter[] { projectFilter });
		if (isFundSources) {
			DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[] { projectFilter });
			DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection("fundentry");
			// Totals "amount" over all fund entries, and an empty entry list gives ZERO; amounts
			// 100 and 250 give 350, written to "projcetbugamt", while the "currententryamt" sum
			// goes to "proyearbudgetamt".
			BigDecimal sumAmount = (BigDecimal) fundEntry.stream().map(obj -> obj.getBigDecimal("amount")).reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
			// 本年额度金额之和
			BigDecimal yearAmount = (BigDecimal) fundEntry.stream().map(obj -> obj.getBigDecimal("currententryamt"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			getModel().setValue("proyearbudgetamt", yearAmount);
			getModel().setValue("projcetbugamt", sumAmount);
		} else {
			// The year comes from the form's "curyear" value, or today when it is empty, and is
			// cast to Date, so that field must hold a Date when it is set.
			Object year = getModel().getValue("curyear");

			if (year == null) {
				year = new Date();
			}
			// Without a fund source, the yearly amount is taken from the helper for that year, and
			// the total is copied straight from the approval.
			BigDecimal proYearAmt = new ProjectInitiationHelper().obtainLastApprovalAmt((Date) year, project, proApp);
			getModel().setValue("proyearbudgetamt", proYearAmt);
			getModel().setValue("projcetbugamt", proApp.get("projcetbugamt"));
		}

		// The report org and report audit status fields are shown only when the approval is marked
		// for reporting.
		if (proApp.getBoolean("isreport")) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "reportorg" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "repaudstatus" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "reportorg" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "repaudstatus" });
		}

		/* 项目负责人内容 */
		final DynamicObject proLeaderRoleObj = BusinessDataServiceHelper.loadSingleFromCache("117VXH+9X6P2", "perm_role");// 项目负责人的角色
		QFilter proFilter = new QFilter("project", "=", project.getPkValue());
		proFilter.and(new QFilter("role", "=", proLeaderRoleObj.getPkValue()));
		// Looks up the current team record holding the leader role for this project; when none
		// exists, the leader and contact fields keep whatever they held before.
		DynamicObject nowTeamObj = BusinessDataServiceHelper.loadSingleFromCache("pmas_nowteam", new QFilter[] { proFilter });
		if (nowTeamObj != null) {
			getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
			getModel().setValue("leaderconttype", nowTeamObj.getString("telno"));
		}

		// 里程碑信息
		String selectProperties = String.join(",", "projectstage", "projectstatus", "statuspercent");
		// Ordered by projectstage.serial, so the milestone rows follow stage order.
		DynamicObject[] stageStatus = BusinessDataServiceHelper.load("pmas_prostatus", selectProperties,
				new QFilter[] { new QFilter("project", "=", project.getPkValue()) }, "projectstage.serial");

		// When the project has no status records, the stage entry is left as it was rather than
		// cleared.
		if (stageStatus != null && stageStatus.length > 0) {
			DynamicObjectCollection stageEntities = model.getDataEntity().getDynamicObjectCollection("stageentity");
			// Cleared before refilling so repeated loads do not duplicate stage rows.
			stageEntities.clear();
			for (DynamicObject item : stageStatus) {// 按照阶段的顺序插入到entity
				DynamicObject entry = new DynamicObject(stageEntities.getDynamicObjectType());
				entry.set("prostage", item.getDynamicObject("projectstage"));
				entry.set("stagestatus", item.getDynamicObject("projectstatus"));
				entry.set("currentstatus", item.getBigDecimal("statuspercent"));
				stageEntities.add(entry);
			}
			model.updateEntryCache(stageEntities);
		}

		// 项目状态为业务关闭
		if (kd.bos.dataentity.utils.StringUtils.equals(proStatus.getString("number"), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "busclosedate" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "finclosedate" });
			// 存在项目执行状态表--取执行状态为业务关闭的生效日期
			QFilter filter2 = new QFilter("project", "=", project.getPkValue());
			// Audit dates are sorted descending, so index 0 is the latest business-close change;
			// when none exists, both date fields are hidden even though the status is business
			// close.
			QFilter filter11 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
			DynamicObject[] load = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
					new QFilter[] { filter2, filter11 }, "auditdate desc");
			if (load.length > 0) {
				model.setValue("busclosedate", load[0].getDate("auditdate"));
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "busclosedate" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "finclosedate" });
			}
		} else if (kd.bos.dataentity.utils.StringUtils.equals(proStatus.getString("number"), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "finclosedate" });
			// 存在项目执行状态表--取执行状态为业务关闭的生效日期
			QFilter filter2 = new QFilter("project", "=", project.getPkValue());
			QFilter filter11 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
			DynamicObject[] load = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
					new QFilter[] { filter2, filter11 }, "auditdate desc");
			if (load.length > 0) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "busclosedate" });
				model.setValue("busclosedate", load[0].getDate("auditdate"));
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "busclosedate" });
			}

			QFilter filter3 = new QFilter("project", "=", project.getPkValue());
			// Same lookup as above but for the financial-close status, giving the latest
			// financial-close audit date.
			QFilter filter4 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.FINANCIAL_CLOSE.getId()));
			DynamicObject[] load1 = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
					new QFilter[] { filter3, filter4 }, "auditdate desc");
			if (load1.length > 0) {
				model.setValue("finclosedate", load1[0].getDate("auditdate"));
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "finclosedate" });
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "busclosedate" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "finclosedate" });
		}

		// The approval's audit date is shown as the approval date.
		model.setValue("appdate", proApp.getDate("auditdate"));

		this.getAllField(proApp, proAdjust);
		String info = (String) this.getPageCache().get("cache_dynamic_field_info");
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(info)) {
			createSpecPanel(info);
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "professionalpanelap" });
		}
		// Refreshes the base panel once, after all header values and visibilities have been set.
		this.getView().updateView("baseflexpanelap");
	}

	/**
	 * 入账收入确认单信息
	 * 
	 * @param proApp
	 */
	protected void initInRevRecognBillDta(DynamicObject proApp) {
		// Rows are deleted first so that calling this again replaces the grid instead of appending
		// to it.
		this.getModel().deleteEntryData("regrebillentryentity");

		DynamicObject project = proApp.getDynamicObject("pro");

		// 入账收入确认单信息
		String properties = String.join(",", new String[] { "billno", "billstatus", "thisconfirmamt", "currencyfield", "id", "billname",
				"pro", "createtime" });
		QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
		// Only bills whose status matches the CHECKED or UNCHECKED enum values are listed, newest
		// creation time first.
		QFilter statusFilter = new QFilter("billstatus", "in", Arrays.asList(StatusEnum.CHECKED.getValue(), StatusEnum.UNCHECKED.getValue()));
		DynamicObject[] reRegBillCol = BusinessDataServiceHelper.load("pmco_inrevrecognbill", properties,
				new QFilter[] { proFilter, statusFilter }, "createtime desc");
		DynamicObjectCollection RegReBillEntry = this.getModel().getEntryEntity("regrebillentryentity");

		if (reRegBillCol.length > 0) {

			for (DynamicObject entity : reRegBillCol) {
				DynamicObject newEntry = new DynamicObject(RegReBillEntry.getDynamicObjectType());

				newEntry.set("regrebillbillno", entity.get("billno"));
				newEntry.set("regrebillbillname", entity.get("billname"));
				newEntry.set("regrebillbillstatus", entity.get("billstatus"));
				newEntry.set("regrebillthisamt", entity.get("thisconfirmamt"));
				newEntry.set("regrebillcurrency", entity.get("currencyfield"));
				// Each row keeps the bill's primary key alongside its display values.
				newEntry.set("regrebillid", entity.getPkValue());
				RegReBillEntry.add(newEntry);
			}
		}

		// The cache and view are refreshed even with no bills, so an emptied grid is also shown.
		this.getModel().updateEntryCache(RegReBillEntry);
		this.getView().updateView("regrebillentryentity");
	}

	/**
	 * 变更信息
	 * 
	 * @param proApp
	 */
	protected void initModifyInfoData(DynamicObject proApp) {

		// All three change grids are cleared up front so each call rebuilds them from the current
		// data.
		this.getModel().deleteEntryData("amtmodifyentryentity");
		this.getModel().deleteEntryData("infoadjustentryentity");
		this.getModel().deleteEntryData("originapprovalentryentity");
		DynamicObject project = proApp.getDynamicObject("pro");

		// 金额变更单
		String properties = String.join(",", new String[] { "billno", "billstatus", "createorg", "org", "year", "projectbugamt",
				"afterproamt", "proyearbudgetamt", "afterproyearamt", "createtime", "creator" });
		QFilter qFilter = new QFilter("project", "=", project.getPkValue());
		// Amount-change bills of every status for the project, newest first.
		DynamicObject[] amtModifyCol = BusinessDataServiceHelper.load("pmas_approval_amtmodify", properties, new QFilter[] { qFilter },
				"createtime desc");

		DynamicObjectCollection amtModifyEntry = this.getModel().getEntryEntity("amtmodifyentryentity");

		if (amtModifyCol.length > 0) {

			for (DynamicObject entity : amtModifyCol) {
				DynamicObject newEntry = new DynamicObject(amtModifyEntry.getDynamicObjectType());

				newEntry.set("amtmodifybillno", entity.get("billno"));
				newEntry.set("amtmodifybillstatus", entity.get("billstatus"));
				newEntry.set("amtmodifyorg", entity.get("org"));
				newEntry.set("amtmodifycreateorg", entity.get("createorg"));
				newEntry.set("changeyear", entity.get("year"));
				// Before and after pairs: projectbugamt/afterproamt are the total,
				// proyearbudgetamt/afterproyearamt the yearly amount.
				newEntry.set("modifyproamt", entity.get("projectbugamt"));
				newEntry.set("modifyafterproamt", entity.get("afterproamt"));
				newEntry.set("modifyyearamt", entity.get("proyearbudgetamt"));
				newEntry.set("modifyafteryearamt", entity.get("afterproyearamt"));
				newEntry.set("amtmodifycreatetime", entity.get("createtime"));
				newEntry.set("amtmodifycreator", entity.get("creator"));
				newEntry.set("amtmodifyid", entity.getPkValue());

				amtModifyEntry.add(newEntry);
			}
		}

		// 信息调整单
		properties = String.join(",",
				new String[] { "billno", "billstatus", "createorg", "org", "version", "createtime", "creator", "auditor", "auditdate" });
		// Unlike the header lookup, this lists info adjustments of every status, not just status
		// "C".
		DynamicObject[] approvalAdjustCol = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", properties,
				new QFilter[] { new QFilter("pro", "=", project.getPkValue()) }, "createtime desc");

		DynamicObjectCollection infoAdjustEntry = this.getModel().getEntryEntity("infoadjustentryentity");

		if (approvalAdjustCol.length > 0) {

			for (DynamicObject entity : approvalAdjustCol) {
				DynamicObject newEntry = new DynamicObject(infoAdjustEntry.getDynamicObjectType());

				newEntry.set("infoadjustbillno", entity.get("billno"));
				newEntry.set("infoadjustorg", entity.get("org"));
				newEntry.set("infoadjustversion", entity.get("version"));
				newEntry.set("infoadjustbillstatus", entity.get("billstatus"));
				newEntry.set("infoadjustcreateorg", entity.get("createorg"));
				newEntry.set("infoadjustcreator", entity.get("creator"));
				newEntry.set("infoadjustcreatetime", entity.get("createtime"));
				newEntry.set("infoadjustauditor", entity.get("auditor"));
				newEntry.set("infoadjustauditdate", entity.get("auditdate"));
				newEntry.set("infoadjustid", entity.getPkValue());

				infoAdjustEntry.add(newEntry);
			}
		}

		// 原项目立项信息
		DynamicObjectCollection originalApprovalEntry = this.getModel().getEntryEntity("originapprovalentryentity");
		// The original approval gives at most one row; its createorg is stored in the
		// "originalsyscreateorg" column.
		DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
				new QFilter[] { new QFilter("pro", "=", project.getPkValue()) });
		if (approval != null) {
			DynamicObject newEntry = new DynamicObject(originalApprovalEntry.getDynamicObjectType());

			newEntry.set("originalbillno", approval.get("billno"));
			newEntry.set("originalbillname", approval.get("billname"));
			newEntry.set("originalprostatus", approval.get("prostatus"));
			newEntry.set("originalorg", approval.get("org"));
			newEntry.set("originalkind", approval.get("kind"));
			newEntry.set("originalbillstatus", approval.get("billstatus"));
			newEntry.set("originalneedapproval", approval.get("needapproval"));
			newEntry.set("originalpromanager", approval.get("promanager"));
			newEntry.set("originalsyscreateorg", approval.get("createorg"));
			newEntry.set("originaldepartment", approval.get("department"));
			newEntry.set("originalparentpro", approval.get("parentpro"));
			newEntry.set("originalprojectset", approval.get("projectset"));
			newEntry.set("originalproaddress", approval.get("proaddress"));
			originalApprovalEntry.add(newEntry);
		}

		// Caches and views are refreshed only after all three grids are filled, including grids
		// that stayed empty.
		this.getModel().updateEntryCache(amtModifyEntry);
		this.getModel().updateEntryCache(infoAdjustEntry);
		this.getModel().updateEntryCache(originalApprovalEntry);
		this.getView().updateView("amtmodifyentryentity");
		this.getView().updateView("infoadjustentryentity");
		this.getView().updateView("originapprovalentryentity");
	}

	/**
	 * 加载关键节点及其内容
	 * 
	 * @param proApp
	 */
	private void updateCruxNodeEntry(DynamicObject proApp) {
		// Cleared first, so a project without crux-node tasks ends with an empty grid; that early
		// return leaves the "nodelap" visibility unchanged.
		this.getModel().deleteEntryData("cruxnodeentry");
		DynamicObject project = proApp.getDynamicObject("pro");

		QFilter filter = new QFilter("project", "=", project.getPkValue());
		filter.and("islatest", "=", "1");
		filter.and("tasktype", "=", TASKTYPE_CRUXNODE_ID);
		boolean existTask = QueryServiceHelper.exists("pmpt_task", new QFilter[] { filter });
		if (!existTask) {
			return;
		}

		// The load is narrower than the existence check: it also requires status "C", a plan type
		// other than the department decomposition plan, and relationtask 0. When nothing passes,
		// "nodelap" is hidden.
		filter = new QFilter("islatest", "=", "1");
		filter.and(new QFilter("project", "=", project.getPkValue()));
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("belongplantype.plantype", "!=", PlanTypeEnum.DEPTFENJIEPLAN.getValue()));
		filter.and(new QFilter("relationtask", "=", 0));
		filter.and(new QFilter("tasktype", "=", TASKTYPE_CRUXNODE_ID));
		DynamicObject[] taskArr = BusinessDataServiceHelper.load("pmpt_task",
				"id,taskseq,name,planendtime,realendtime,majortype,percent,realtimedeviation,responsibleperson,responsibledept,multicooperationperson,multicooperationdept,version,completionstatus,riskcolor",
				new QFilter[] { filter }, "taskseq");
		if (taskArr.length > 0) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "nodelap" });
			// Rows are created in one batch, and then row i is filled from task i, keeping the
			// taskseq order.
			this.getModel().batchCreateNewEntryRow("cruxnodeentry", taskArr.length);
			for (int rowIndex = 0; rowIndex < taskArr.length; rowIndex++) {
				DynamicObject task = taskArr[rowIndex];
				this.getModel().setValue("cruxtask", task, rowIndex);
				this.getModel().setValue("cruxtaskstatus", task.get("completionstatus"), rowIndex);
				this.getModel().setValue("cruxtaskname", task.getString("name"), rowIndex);
				this.getModel().setValue("cruxplanendtime", task.get("planendtime"), rowIndex);
			}
			this.getView().updateView("cruxnodeentry");
			// Both arrows start hidden; only with more than 10 tasks is "beginIndex" set to "0"
			// and the right arrow shown. With 12 tasks, the right arrow shows and the left stays
			// hidden.
			this.getView().setVisible(Boolean.FALSE, new String[] { "rightarrowap" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "leftarrowap" });
			if (taskArr.length > 10) {
				this.getPageCache().put("beginIndex", "0");
				this.getView().setVisible(Boolean.TRUE, new String[] { "rightarrowap" });
			}
			// Receives the full sorted task array, not only the first rows.
			this.updateCruxFlex(taskArr);
		} else
			this.getView().setVisible(Boolean.FALSE, new String[] { "nodelap" });
	}

	/**
	 * 加载关键节点里的关键节点信息，按风险颜色设置单元格样式
	 * 
	 * @param task
	 * @param rowIndex
	 * @param styles
	 */
	protected void setCruxTaskDetail(DynamicObject task, int rowIndex, List<CellStyle> styles) {
		// Writes the same three values as the grid loop for one row and adds a style for the name
		// cell to the caller's list. Risk color "01" gives yellow, "02" gives #FD6C6A, and any
		// other value still adds a style, with no back color.
		this.getModel().setValue("cruxtaskstatus", task.get("completionstatus"), rowIndex);
		this.getModel().setValue("cruxtaskname", task.getString("name"), rowIndex);
		this.getModel().setValue("cruxplanendtime", task.get("planendtime"), rowIndex);
		CellStyle style = new CellStyle();
		style.setRow(rowIndex);
		style.setFieldKey("cruxtaskname");
		String riskColor = task.getString("riskcolor");
		if ("01".equals(riskColor)) {
			style.setBackColor("yellow");
		} else if ("02".equals(riskColor)) {
			style.setBackColor("#FD6C6A");
		}
		styles.add(style);

	}

	protected void updateProjectCurrencyInfo(DynamicObject project) {
		DynamicObject currency = (DynamicObject) project.get("currencyfield");
		// The form currency holds only the primary key of the approval's currency, or null when
		// that is unset.
		this.getModel().setValue("currency", currency == null ? null : (Object) currency.getPkValue());
		if (currency != null) {
			return;
		} else {
			DynamicObject org = (DynamicObject) project.get("currencyfield");
			if (org != null) {
				Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(org.getLong("id"), Boolean.valueOf(false),
						Boolean.valueOf(true));
				if ((mapOrg != null) && (!mapOrg.isEmpty()) && (mapOrg.get("id") != null)) {
					Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
					if ((map != null) && (!map.isEmpty())) {
						DynamicObject table = BusinessDataServiceHelper.loadSingle(map.get("exchangeRateTableID"), "bd_exratetable");
						this.getModel().setValue("currency", table == null ? null : (Object) table.getPkValue());
					}
				}
			}
		}
	}
}
