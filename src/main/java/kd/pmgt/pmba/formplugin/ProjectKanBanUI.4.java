/*
 * Drives a project dashboard form that switches between tab panels and loads each panel's data.
 * The data comes from the project approval whose id arrives in the "proAppId" custom parameter.
 * The chosen tab key is kept in the page cache under "buttonkey", so the "refresh" toolbar
 * operation can reload the same panel later. Clickable labels open plan-monitor and document list
 * forms in new main tabs. Arrow operations slide a ten-task window over the "cruxnodeentry" rows,
 * and the window's start row is stored in the page cache under "beginIndex". The contract tab
 * fills the contract grids and totals, then draws donut charts that compare accumulated amounts
 * against the contract total.
 */
package kd.pmgt.pmba.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;

/**
 * Registers itself as the hyperlink, cell and click listener for many grids and labels, so every
 * such event in the form is routed through this one plugin instance.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {

	@Override
	public void registerListener(EventObject e) {
		// The base registration runs first, and only then are this form's own controls wired up.
		super.registerListener(e);
		// These tab-button keys must match the key list tested in click and the cases in
		// loadPanelData. A new tab needs all three places updated, or its clicks will fall into
		// the label branch and do nothing.
		addClickListeners(new String[]{"workspvbuttonap",
				"basebuttonap",
				"teambuttonap",
				"objebuttonap",
				"fundbuttonap",
				"progbuttonap",
				"contractbuttonap",
				"probudgetbuttonap",
				"profilebuttonap",
				"inrevrecognbuttonap",
				"modifybuttonap"});
		/*
		初始化事件
		*/
		EntryGrid incomeGrid = this.getControl("incomecontdetail");
		incomeGrid.addHyperClickListener(this);
		EntryGrid outcomeGrid = this.getControl("outcomecontdetail");
		outcomeGrid.addHyperClickListener(this);
		// The supervision grid and the out-budget grid also get cell-click registration, not just
		// hyperlink clicks.
		EntryGrid spvEntryGrid = (EntryGrid) this.getView().getControl("spventryentity");
		spvEntryGrid.addHyperClickListener(this);
		spvEntryGrid.addCellClickListener(this);
		EntryGrid proObjectEntryGrid = (EntryGrid) this.getView().getControl("proobjectiveentry");
		proObjectEntryGrid.addHyperClickListener(this);
		EntryGrid recordEntryGrid = (EntryGrid) this.getView().getControl("recordentryentity");
		recordEntryGrid.addHyperClickListener(this);
		EntryGrid outBudgetEntryGrid = (EntryGrid) this.getView().getControl("outbudgetentry");
		outBudgetEntryGrid.addHyperClickListener(this);
		outBudgetEntryGrid.addCellClickListener(this);
		EntryGrid performEntryGrid = (EntryGrid) this.getView().getControl("performbillentry");
		performEntryGrid.addHyperClickListener(this);
		EntryGrid processFileEntryGrid = (EntryGrid) this.getView().getControl("processfileentry");
		processFileEntryGrid.addHyperClickListener(this);
		EntryGrid approvalFileEntryGrid = (EntryGrid) this.getView().getControl("approvalfileentry");
		approvalFileEntryGrid.addHyperClickListener(this);
		EntryGrid auditFileEntryGrid = (EntryGrid) this.getView().getControl("auditfileentry");
		auditFileEntryGrid.addHyperClickListener(this);
		EntryGrid proAuditFileEntryGrid = (EntryGrid) this.getView().getControl("proauditfileentry");
		proAuditFileEntryGrid.addHyperClickListener(this);
		// 调整申请
		EntryGrid amtModifyEntryGrid = (EntryGrid) this.getView().getControl("amtmodifyentryentity");
		amtModifyEntryGrid.addHyperClickListener(this);
		EntryGrid regReBillEntryGrid = (EntryGrid) this.getView().getControl("regrebillentryentity");
		regReBillEntryGrid.addHyperClickListener(this);
		EntryGrid infoAdjustEntryGrid = (EntryGrid) this.getView().getControl("infoadjustentryentity");
		infoAdjustEntryGrid.addHyperClickListener(this);
		EntryGrid originApprovalEntryGrid = (EntryGrid) this.getView().getControl("originapprovalentryentity");
		originApprovalEntryGrid.addHyperClickListener(this);
		// 预算
		EntryGrid inBudgetListEntry = (EntryGrid) this.getView().getControl("inbudgetlistentry");
		inBudgetListEntry.addHyperClickListener(this);
		EntryGrid totalBudgetListEntry = (EntryGrid) this.getView().getControl("totalbudgetlistentry");
		totalBudgetListEntry.addHyperClickListener(this);
		EntryGrid yearBudgetListEntry = (EntryGrid) this.getView().getControl("yearbudgetlistentry");
		yearBudgetListEntry.addHyperClickListener(this);

		// Ten task labels form the visible slots of the crux-node window. Slot i shows the task at
		// row beginIndex + i, as filled by updateCruxFlex.
		Label taskNameLabel0 = this.getControl("tasknamelabel0");
		taskNameLabel0.addClickListener(this);
		Label taskNameLabel1 = this.getControl("tasknamelabel1");
		taskNameLabel1.addClickListener(this);
		Label taskNameLabel2 = this.getControl("tasknamelabel2");
		taskNameLabel2.addClickListener(this);
		Label taskNameLabel3 = this.getControl("tasknamelabel3");
		taskNameLabel3.addClickListener(this);
		Label taskNameLabel4 = this.getControl("tasknamelabel4");
		taskNameLabel4.addClickListener(this);
		Label taskNameLabel5 = this.getControl("tasknamelabel5");
		taskNameLabel5.addClickListener(this);
		Label taskNameLabel6 = this.getControl("tasknamelabel6");
		taskNameLabel6.addClickListener(this);
		Label taskNameLabel7 = this.getControl("tasknamelabel7");
		taskNameLabel7.addClickListener(this);
		Label taskNameLabel8 = this.getControl("tasknamelabel8");
		taskNameLabel8.addClickListener(this);
		Label taskNameLabel9 = this.getControl("tasknamelabel9");
		taskNameLabel9.addClickListener(this);
		// The embedded bill list and the project document label are wired here as well. Their
		// clicks are handled by the hyperlink handler and by the "projectdoc" case in click.
		BillList billlist = this.getControl("billlistap");
		billlist.addHyperClickListener(this);
		Label projectdoc= this.getControl("projectdoc");
		projectdoc.addClickListener(this);
	}

	//按钮点击事件
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Tab keys are matched case-insensitively in the first branch, while the label switch
		// below matches exactly.
		Control source = (Control) evt.getSource();
		String buttonKey = source.getKey();
		
		if(buttonKey.equalsIgnoreCase("workspvbuttonap") || buttonKey.equalsIgnoreCase("basebuttonap") 
				|| buttonKey.equalsIgnoreCase("modifybuttonap") || buttonKey.equalsIgnoreCase("teambuttonap")
				|| buttonKey.equalsIgnoreCase("objebuttonap") || buttonKey.equalsIgnoreCase("fundbuttonap")
				|| buttonKey.equalsIgnoreCase("progbuttonap") || buttonKey.equalsIgnoreCase("contractbuttonap")
				|| buttonKey.equalsIgnoreCase("probudgetbuttonap") || buttonKey.equalsIgnoreCase("profilebuttonap")
				|| buttonKey.equalsIgnoreCase("inrevrecognbuttonap")){
			// Caching the key lets beforeDoOperation's "refresh" reload the panel that is
			// currently showing.
			getPageCache().put("buttonkey",buttonKey);
			changeButtonStyle(buttonKey);
			setVisibleFlexPanel(buttonKey);
			
			Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
			// Without a "proAppId" parameter, the panel is still switched and styled, but no data
			// is loaded into it.
			Object id = param.get("proAppId");
			if(id != null) {
				DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");
				loadPanelData(buttonKey, proApp);
			}
			
		}else {
			// The model's "project" value supplies the proId only for the task-label case. The
			// document case takes its project from the approval instead.
			DynamicObject project = (DynamicObject) this.getModel().getValue("project");
			Map<String, Object> map = new HashMap<String, Object>(16);
			switch (buttonKey) {
				case "tasknamelabel0":
				case "tasknamelabel1":
				case "tasknamelabel2":
				case "tasknamelabel3":
				case "tasknamelabel4":
				case "tasknamelabel5":
				case "tasknamelabel6":
				case "tasknamelabel7":
				case "tasknamelabel8":
				case "tasknamelabel9": {
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					// With no organisation selected, the plan-monitor list is not opened at all.
					if (org != null) {
						map.put("orgId", org.getPkValue().toString());
						map.put("proId", project.getPkValue().toString());
						// The list runs on bill form "pmpt_proplanmonitor" but uses the
						// "pmpt_proplanmonitortpl" form template. Both ids are passed to the list
						// as strings through the custom params, opened read-only in a new main
						// tab.
						ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper.createShowListForm("pmpt_proplanmonitor", false, 2, false);
						listShowParameter.setBillFormId("pmpt_proplanmonitor");
						listShowParameter.setFormId("pmpt_proplanmonitortpl");
						listShowParameter.setCustomParams(map);
						listShowParameter.setStatus(OperationStatus.VIEW);
						listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						getView().showForm(listShowParameter);
					}
					break;
				}
				case "projectdoc": {
					// The document library list opens only when the approval loads and has a "pro"
					// reference. Otherwise the click does nothing.
					Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
					ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper.createShowListForm("pmdc_docitem", false, 2, false);
					listShowParameter.setBillFormId("pmdc_docitem");
					listShowParameter.setFormId("pmdc_docliblist");
					listShowParameter.setStatus(OperationStatus.VIEW);
					listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					Object id = param.get("proAppId");
					if(id != null) {
						DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");
						if(proApp != null ) {
							DynamicObject pro = proApp.getDynamicObject("pro");
							if(pro != null ) {
								map.put("proId", pro.getPkValue().toString());
								listShowParameter.setCustomParams(map);
								getView().showForm(listShowParameter);
							}
						}
					}

					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * 添加工具栏事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation's source is cast to FormOperate to read its key, and every key not listed
		// below passes through unchanged.
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		switch (key){
			case "refresh":
				Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
				Object id = param.get("proAppId");
				if(id != null) {
					DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");
					// Reloads whichever tab was last clicked, using the key cached by click,
					// against a freshly loaded approval.
					String buttonKey = getPageCache().get("buttonkey");
					loadPanelData(buttonKey, proApp);
				}
				break;
			case "nextcruxnode":
				nextCruxNode();
				break;
			case "precruxnode":
				preCruxNode();
				break;
			default:
				break;
		}
	}

	/**
	 * Maps each tab key to the method that fills that tab's panel from the approval. A key with no
	 * case loads nothing.
	 */
	private void loadPanelData(String buttonKey, DynamicObject proApp) {
		switch (buttonKey) {
			case "basebuttonap":
				initBaseData(proApp);
				break;
			case "teambuttonap":
				initProjectTeamData(proApp);
				break;
			case "objebuttonap":
				initProObjectiveData(proApp);
				break;
			case "fundbuttonap":
				initFundData(proApp);
				break;
			case "progbuttonap":
				initProSchemeData(proApp);
				break;
			case "contractbuttonap":
				// 合同信息
				initContractData(proApp);
				break;
			case "workspvbuttonap":
				initSupervisionData(proApp);
				break;
			case "probudgetbuttonap":
				// 预算table
				initProBudgetData(proApp);
				break;
			case "profilebuttonap":
				// 资料
				initProFileData(proApp);
				break;
			case "inrevrecognbuttonap":
				// 入账收入确认单
				initInRevRecognBillDta(proApp);
				break;
			case "modifybuttonap":
				// 项目变更信息调整
				initModifyInfoData(proApp);
				break;
			default:
				break;
		}
	}

	protected void preCruxNode() {
		// Moving back always leaves at least one row after the window, so the right arrow is shown
		// unconditionally.
		getView().setVisible(true, new String[] { "rightarrowap" });
		// A null start index means the crux window was never set up, and the method returns
		// without paging.
		String beginIndex0 = (String) getPageCache().get("beginIndex");
		// 前面已经初始化了
		if (beginIndex0 == null) {
			return;
		}
		Integer beginRow0 = Integer.valueOf(Integer.parseInt(beginIndex0));
		DynamicObjectCollection cruxEntry0 = (DynamicObjectCollection) getModel().getEntryEntity("cruxnodeentry");

		Integer beginRow = beginRow0; 
		// The start row drops by one. For example, a cached "3" becomes 2, so the left arrow stays
		// visible because 2 > 0. From "1" the start becomes 0 and the left arrow is hidden.
		beginRow0 = Integer.valueOf(beginRow0.intValue()-1);
		if (beginRow0.intValue() > 0) {
			getView().setVisible(true, new String[] { "leftarrowap" });
		} else {
			getView().setVisible(false, new String[] { "leftarrowap" });
		}
		// All ten slots are always filled, reading rows start through start+9. The entry therefore
		// needs at least start+10 rows, or get throws.
		DynamicObject[] taskArr = new DynamicObject[10];
		for (int i = 0; i < 10; i++) {
			taskArr[i] = ((DynamicObject) cruxEntry0.get(i + beginRow0.intValue())).getDynamicObject("cruxtask");
		}
		updateCruxFlex(taskArr);
		// The new start is stored back as a string so the next arrow click continues from here.
		getPageCache().put("beginIndex", beginRow0.toString());
	}

	protected void nextCruxNode() {
		// Moving forward always leaves a row before the window, so the left arrow is shown.
		getView().setVisible(true, new String[] { "leftarrowap" });
		String beginIndex = (String) getPageCache().get("beginIndex");
		// 前面已经初始化了
		if (beginIndex == null) {
			return;
		}
		Integer beginRow = Integer.valueOf(Integer.parseInt(beginIndex));
		DynamicObjectCollection cruxEntry = (DynamicObjectCollection) getModel().getEntryEntity("cruxnodeentry");

		Integer integer = beginRow;
		beginRow = Integer.valueOf(beginRow.intValue() + 1);
		// The right arrow stays only while rows remain past the new window. For example, with 15
		// rows and start 3→4, 15−4 = 11 > 10 keeps it visible and shows rows 4–13. Going 4→5 gives
		// 10, which hides it, and shows rows 5–14, the last ten.
		if (cruxEntry.size() - beginRow.intValue() > 10) {
			getView().setVisible(true, new String[] { "rightarrowap" });
		} else {
			getView().setVisible(false, new String[] { "rightarrowap" });
		}
		DynamicObject[] taskArr = new DynamicObject[10];
		for (int i = 0; i < 10; i++) {
			taskArr[i] = ((DynamicObject) cruxEntry.get(i + beginRow.intValue())).getDynamicObject("cruxtask");
		}
		updateCruxFlex(taskArr);
		getPageCache().put("beginIndex", beginRow.toString());
	}

	/**
	 * 监听行操作 - 查看项目目标、项目方案子单据
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// For the two row operations, the plugin reads the reference in the grid's current row. It
		// then loads only one text field of the referenced bill and copies it into a header field
		// for display.
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if ("viewproobjective".equals(key)) {
			int row = this.getModel().getEntryCurrentRowIndex("proobjectiveentry");
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("proobjectiveentry").get(row);
			DynamicObject proObjective = dynamicObject.getDynamicObject("billnumber");
			if (proObjective != null) {
				// Only the "objective" property is loaded, filtered by the referenced bill's
				// primary key.
				proObjective = BusinessDataServiceHelper.loadSingle("pmas_projectobjective", "objective",
						new QFilter[] { new QFilter("id", "=", proObjective.getPkValue()) });
				this.getModel().setValue("objective", proObjective.get("objective"));
				// updateView is needed so the changed header field is redrawn in the client.
				this.getView().updateView("objective");
			}
		}
		else if ("viewscheme".equals(key)) {

			int row = this.getModel().getEntryCurrentRowIndex("proschemeentry");
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("proschemeentry").get(row);
			DynamicObject proScheme = dynamicObject.getDynamicObject("schemenumber");
			if (proScheme != null) {
				// This is the same pattern as above, copying "programme" from the selected row's
				// "schemenumber" bill.
				proScheme = BusinessDataServiceHelper.loadSingle("pmas_projectprogramme", "programme",
						new QFilter[] { new QFilter("id", "=", proScheme.getPkValue()) });
				this.getModel().setValue("programme", proScheme.get("programme"));
				this.getView().updateView("programme");
			}
		}

	}



	/**
	 * 合同信息tab
	 * @param proApp
	 */

	protected void initContractData(DynamicObject proApp) {
		// The approval's "pro" reference drives both contract grids and the total calculation.
		DynamicObject project = proApp.getDynamicObject("pro");

		// 收入合同明细
		updateIncomeContDetail(project);
		// 支出合同明细
		updateOutComeContDetail(project);

		// 收入合同汇率Map
		Map<Object, BigDecimal> inExchangeRateMap = getContractExchangeRateMap(true);
		// 支出合同汇率Map
		Map<Object, BigDecimal> outExchangeRateMap = getContractExchangeRateMap(false);
		// 更新合同总金额
		updateContractAmount(inExchangeRateMap, outExchangeRateMap, project);
		// 更新所有饼图
		updateAllPieChart();

	}

	/**
	 * synopsis 更新所有饼图
	 * 
	 */
	protected void updateAllPieChart() {
		// 1.合同结算
		updateSettlePieChart(true);
		// Each chart kind is drawn twice, first for income contracts and then for outcome
		// contracts.
		updateSettlePieChart(false);
		// 2.合同请款
		updateApplyPieChart(true);
		updateApplyPieChart(false);
		// 3.合同收付款登记
		updateRegisterPieChart(true);
		updateRegisterPieChart(false);
	}

	/**
	 * synopsis 初始化合同饼图
	 * 
	 * @param paramMap
	 *            参数map
	 */
	@SuppressWarnings({ "unchecked" })
	protected void initPieChart(Map<String, Object> paramMap) {
		// paramMap must supply controlName, chartTitle, itemOne/itemTwo, valueOne/valueTwo and
		// colorOne/colorTwo. clearData removes the previous series so that repeated loads do not
		// stack rings.
		PieChart completePieChart = (PieChart) getView().getControl((String) paramMap.get("controlName"));
		completePieChart.clearData();
		// 定义一个饼图序列
		PieSeries series = completePieChart.createPieSeries((String) paramMap.get("chartTitle"));

		// An inner radius of 70% and an outer radius of 80% draw a thin ring. The centre is at 45%
		// height to leave room for the title, which is aligned to the bottom.
		series.setRadius("70%", "80%");
		series.setCenter("50%", "45%");
		BigDecimal valueOne = (BigDecimal) paramMap.get("valueOne");
		BigDecimal valueTwo = (BigDecimal) paramMap.get("valueTwo");
		series.addData((String) paramMap.get("itemOne"), valueOne, (String) paramMap.get("colorOne"));
		series.addData((String) paramMap.get("itemTwo"), valueTwo, (String) paramMap.get("colorTwo"));

		// Entries come back in insertion order, so index 0 is itemOne and index 1 is itemTwo. Each
		// entry is cast to a HashMap so a label setting can be added to it.
		List<Object> data = series.getData();
		// 第一项数据的标签：居中显示百分比
		Map<String, Object> dataMap = (HashMap<String, Object>) data.get(0);
		Map<String, Object> labelMap = new HashMap<String, Object>();
		Map<String, Object> normalMap = new HashMap<String, Object>();

		// The "{d}%" formatter shows the first item's share of the ring, in the centre at size 25.
		// With 250 out of 1000, the centre reads 25%.
		normalMap.put("show", true);
		normalMap.put("fontSize", 25);
		normalMap.put("position", "center");
		normalMap.put("formatter", "{d}%");
		labelMap.put("normal", normalMap);
		dataMap.put("label", labelMap);

		// 第二项数据的标签：不显示
		Map<String, Object> dataMap2 = (HashMap<String, Object>) data.get(1);
		Map<String, Object> labelMap2 = new HashMap<String, Object>();
		Map<String, Object> normalMap2 = new HashMap<String, Object>();

		// The second item's label is hidden, so the remaining share is shown only as grey ring.
		normalMap2.put("show", false);
		normalMap2.put("position", "inner");
		labelMap2.put("normal", normalMap2);
		dataMap2.put("label", labelMap2);

		// 是否显示 tooltip
		completePieChart.setShowTooltip(true);
		// 设置标题的方位
		completePieChart.setTitleAlign(XAlign.center, YAlign.bottom);

		// 设置标题的样式
		Map<String, Object> textStyleMap = new HashMap<String, Object>();
		textStyleMap.put("fontWeight", "normal");
		textStyleMap.put("fontSize", "15");
		completePieChart.setTitlePropValue("textStyle", textStyleMap);
		// bindData pushes the series, label and title settings to the client. It must run after
		// all settings are made.
		completePieChart.bindData(null);
	}

	protected void updateRegisterPieChart(boolean isIncome) {
		// 饼图参数传递Map
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The same builder serves both directions. The flag picks the chart control and the
		// localized title and item names, with the Chinese text as the default string.
		paramMap.put("controlName", isIncome ? "inregisterpiechart" : "outregisterpiechart");
		paramMap.put("chartTitle", isIncome
				? ResManager.loadKDString("合同收款率", "ProjectKanBanUI_0", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("合同付款率", "ProjectKanBanUI_1", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", isIncome
				? ResManager.loadKDString("累计收款金额", "ProjectKanBanUI_2", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("累计付款金额", "ProjectKanBanUI_3", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", isIncome
				? ResManager.loadKDString("未收款金额", "ProjectKanBanUI_4", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("未付款金额", "ProjectKanBanUI_5", "pmgt-pmba-formplugin", new Object[0]));
		// 合同总金额 -------- 合同金额汇总
		BigDecimal totalAmount = getContractAmount(isIncome);
		// 累计收(付)款金额
		BigDecimal totalRegisterAmount = (BigDecimal) getModel().getValue(isIncome ? "totalinregisteramt" : "totaloutregisteramt");
		// compareTo ignores scale, so a value such as 0.00 also counts as zero. When both amounts
		// are zero, 0 and 1 are used so that a full grey ring showing 0% is drawn instead of an
		// empty chart.
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalRegisterAmount.compareTo(BigDecimal.ZERO) == 0) {// 无合同时
			paramMap.put("valueTwo", BigDecimal.ONE);
			paramMap.put("valueOne", BigDecimal.ZERO);
		} else {
			// With a total of 1000 and 250 registered, the values are 250 blue and 750 grey, and
			// the centre shows 25%.
			paramMap.put("valueOne", totalRegisterAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalRegisterAmount));
		}
		// The first item, the accumulated amount, is blue, and the remainder is grey.
		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");

		initPieChart(paramMap);
	}

	/**
	 * 
	 * synopsis 合同请款汇总饼图
	 * 
	 * @param isIncome
	 *            收入合同
	 */
	protected void updateApplyPieChart(boolean isIncome) {
		// 饼图参数传递Map
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Mirrors updateRegisterPieChart, but the accumulated value comes from the
		// "totalinapplyamt" or "totaloutapplyamt" model fields.
		paramMap.put("controlName", isIncome ? "inapplypiechart" : "outapplypiechart");
		paramMap.put("chartTitle", isIncome
				? ResManager.loadKDString("合同应收率", "ProjectKanBanUI_39", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("合同支付请款率", "ProjectKanBanUI_40", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", isIncome
				? ResManager.loadKDString("累计合同应收金额", "ProjectKanBanUI_35", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("累计合同支付请款金额", "ProjectKanBanUI_36", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", isIncome
				? ResManager.loadKDString("未合同应收金额", "ProjectKanBanUI_37", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("未合同支付请款金额", "ProjectKanBanUI_38", "pmgt-pmba-formplugin", new Object[0]));
		// 合同总金额 -------- 合同金额汇总
		BigDecimal totalAmount = getContractAmount(isIncome);
		// 当前申请金额
		BigDecimal totalApplyAmount = (BigDecimal) getModel().getValue(isIncome ? "totalinapplyamt" : "totaloutapplyamt");
		// When the contract total and the applied amount are both zero, the 0-and-1 values produce
		// a full grey ring showing 0%.
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalApplyAmount.compareTo(BigDecimal.ZERO) == 0) {// 无合同时
			paramMap.put("valueTwo", BigDecimal.ONE);
			paramMap.put("valueOne", BigDecimal.ZERO);
		} else {
			// With a total of 800 and 200 applied, the values are 200 and 600, and the centre
			// shows 25%.
			paramMap.put("valueOne", totalApplyAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalApplyAmount));
		}
		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");

		initPieChart(paramMap);
	}

}
