/*
 * Builds and refreshes the outgoing-contract detail grid of a project board form, and styles its
 * side-menu navigation. updateOutComeContDetail first clears the "outcomecontdetail" entry and
 * writes one row per audited, non-multipart-settlement out contract of the project. It then
 * gathers per-contract totals from audited payment applies, contract payment applications, payment
 * registers and multipart settlements into maps keyed by contract id. Finally it either writes the
 * apply total onto rows that already exist or appends new rows. The navigation helpers share fixed
 * lists of button and panel keys: the clicked button's panel is shown and the rest hidden, and the
 * clicked button gets a highlighted style while the others are reset.
 */
package kd.pmgt.pmba.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Form plugin for the project board that declares itself a hyperlink and cell click listener and
 * holds the grid refresh and navigation helpers.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {

    /**
     * Rebuilds the contract grid for one project; the project must be non-null with a primary key,
     * since that key drives every filter and every entry-row match below. Bulk setValue calls are
     * wrapped in beginInit/endInit, and the grid is redrawn with updateView after each phase.
     */
    protected void updateOutComeContDetail(DynamicObject project) {
        // Clearing first makes the rows created next start at index 0, so row i lines up with
        // outContractCol[i].
        this.getModel().deleteEntryData("outcomecontdetail");
        //过滤条件
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        // Only audited outgoing contracts with multipartsettlement false are loaded here;
        // multipart contracts can reach the grid only through the later passes.
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "out");
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        QFilter multipartsettlementFilter = new QFilter("multipartsettlement", "=", false);
        // 查询项目下已审核的非分次结算支出合同
        DynamicObject[] outContractCol = BusinessDataServiceHelper.load("pmct_outcontract", "id,currency,totaloftaxamount,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount,totalrealoftaxamount,totalinvoiceoftaxamount", new QFilter[]{projectFilter, payDirectionFilter, billstatusFilter, multipartsettlementFilter});
        // contractIdList records which contracts already have a row; indexList maps each contract
        // key to its row index so later passes can update that row in place.
        List<Object> contractIdList = new ArrayList(10);
        // 存储明细已存在的行号
        Map<Object, Integer> indexList = new HashMap(10);
        if (outContractCol != null && outContractCol.length > 0) {
            // 添加对应的输行数
            this.getModel().batchCreateNewEntryRow("outcomecontdetail", outContractCol.length);
            this.getModel().beginInit();
            // 更新数据
            for (int i = 0; i < outContractCol.length; i++) {
                this.getModel().setValue("outcomecontract", outContractCol[i].getPkValue(), i);
                this.getModel().setValue("outcontractcurrency", outContractCol[i].getDynamicObject("currency"), i);
                this.getModel().setValue("outtotaloftaxamount", outContractCol[i].getBigDecimal("totaloftaxamount"), i);
                this.getModel().setValue("outtotalsettleamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                this.getModel().setValue("outtotalapplyamount", outContractCol[i].getBigDecimal("totalrealoftaxamount"), i);
                // Remaining amount is contract total minus settled total, e.g. 1000 - 600 = 400.
                this.getModel().setValue("outsurplusamount", outContractCol[i].getBigDecimal("totaloftaxamount").subtract(outContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);
                BigDecimal totalSettleOfTaxAmount = outContractCol[i].getBigDecimal("totalsettleoftaxamount");
                // 只有在除数不为空且不为0的情况下才将结果赋值给outapplyradio
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // Ratio is real paid amount over settled amount, rounded half-up to 4
                    // decimals, e.g. 450 / 600 = 0.75; when the settled amount is null or zero the
                    // field is left unset on that row.
                    this.getModel().setValue("outapplyradio",
                            outContractCol[i].getBigDecimal("totalrealoftaxamount")
                                    .divide(totalSettleOfTaxAmount,
                                            4, RoundingMode.HALF_UP)
                                    .doubleValue(),
                            i);

                }
                // Settled but not yet paid, e.g. 600 - 450 = 150.
                this.getModel().setValue("outrecvuncolamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount").subtract(outContractCol[i].getBigDecimal("totalrealoftaxamount")), i);
                this.getModel().setValue("outtotalinvoiceamount", outContractCol[i].getBigDecimal("totalinvoiceoftaxamount"), i);
                // Recording the key and row index here lets the merge step skip creating a second
                // row for this contract.
                contractIdList.add(outContractCol[i].getPkValue());
                indexList.put(outContractCol[i].getPkValue(), i);
            }
            this.getModel().endInit();
        }
        // Redrawing here shows the first-pass rows even when no later pass adds or changes
        // anything.
        this.getView().updateView("outcomecontdetail");
        // 申请金额及申请含税金额赋值
        // 		1)付款申请单获取金额
        String properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "thispayableamount", "contcurrency");
        // Payment applies are loaded across all projects; the project restriction is applied per
        // entry row through contpro below.
        DynamicObject[] paymentApplyS = BusinessDataServiceHelper.load("pmct_paymentapply",
                properties,
                new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        // 多次申请的合同存储起来
        List<Object> multiContractList = new ArrayList(10);
        // 存储合同的含税总额
        Map<Object, BigDecimal> contractOriginalOfTaxAmountMap = new HashMap(16);
        // 存储合同的申请含税总额
        Map<Object, BigDecimal> contractApplyOfTaxAmountMap = new HashMap(16);
        if (paymentApplyS != null && paymentApplyS.length > 0) {
            for (DynamicObject paymentApply : paymentApplyS) {
                DynamicObjectCollection contractEntry = paymentApply.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    // Keeps only entry rows whose contpro key equals the project key; rows without
                    // contpro are dropped.
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro") != null && contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            // 			对应合同
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                // Reloads the full contract to read originaloftaxamount, costing
                                // one load per matching entry row.
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                //  判断合同的含税总额是否已经存储
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    //     合同含税总额
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    // The contract's original tax-inclusive amount is cached on
                                    // first sight only; later passes never overwrite it.
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                // Amounts for the same contract add up across entry rows and
                                // bills, e.g. rows of 300 and 200 store 500.
                                BigDecimal applyOfTaxAmount = contractObject.getBigDecimal("thispayableamount");
                                //   判断合同的申请含税总额是否已经存储
                                if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    // 存在的时候，汇总金额
                                    applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                // 存储到申请含税总额中
                                contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                                // multiContractList is an ordered list without duplicates of every
                                // contract touched by any pass; it drives the final merge.
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }
        //        2)合同申请付款单：按合同汇总本次申请含税金额
        properties = String.join(",", "id", "contract", "project",
                "curpaytotal");// 这个是含税金额的汇总值
        // Unlike the payment apply pass, these bills are filtered by project at header level, so
        // no per-row project check is needed.
        projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        // 查询当前项目下已审核的合同申请付款单
        DynamicObject[] applyPayments = BusinessDataServiceHelper.load("pmct_applymentpay",
                properties,
                new QFilter[]{projectFilter});
        // curpaytotal is added into the same apply map as the payment apply pass, so a contract
        // present in both gets the combined sum, e.g. 500 + 200 = 700.
        if (applyPayments != null && applyPayments.length > 0) {
            // 进行遍历合同
            for (DynamicObject applyPayment : applyPayments) {
                DynamicObject contract = applyPayment.getDynamicObject("contract");
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    //  判断合同的含税总额是否已经存储
                    if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        //     合同含税总额
                        BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                        contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                    }
                    BigDecimal applyOfTaxAmount = applyPayment.getBigDecimal("curpaytotal");
                    //   判断合同的申请含税总额是否已经存储
                    if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        // 存在的时候，汇总金额
                        applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                    }
                    contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                    if (!multiContractList.contains(contract.getPkValue())) {
                        multiContractList.add(contract.getPkValue());
                    }
                }
            }
        }
        // 		3)付款登记：合同：单据体， 项目： 付款登记单，此处 合同付款登记本次付款含税总额 的汇总值
        Map<Object, BigDecimal> contractRegisterOfTaxAmountMap = new HashMap(16);
        // Payment registers are loaded across all projects and matched to the project per entry
        // row through contpro, as with payment applies.
        properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "thispaymentoftaxamount");
        // 查询条件 单据状态是审核的，
        DynamicObject[] paymentRegisters = BusinessDataServiceHelper.load("pmct_paymentregister",
                properties,
                new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (paymentRegisters != null && paymentRegisters.length > 0) {
            // 进行遍历合同
            for (DynamicObject paymentRegister : paymentRegisters) {
                DynamicObjectCollection contractEntry = paymentRegister.getDynamicObjectCollection("entryentity");
                if (contractEntry != null && contractEntry.size() > 0) {
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro") != null && contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            // 			对应合同
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                //  判断合同的含税总额是否已经存储
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    //     合同含税总额
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                // Registered amounts accumulate per contract the same way, e.g.
                                // 100 then 250 store 350.
                                BigDecimal registerAmount = contractObject.getBigDecimal("thispaymentoftaxamount");
                                //   判断合同的登记含税总额是否已经存储
                                if (contractRegisterOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    // 存在的时候，汇总金额
                                    registerAmount = registerAmount.add(contractRegisterOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                // 存储到登记含税总额中
                                contractRegisterOfTaxAmountMap.put(contract.getPkValue(), registerAmount);
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }
        //        4)已结算金额：单据“pmct_outcontract_settle  合同结算单”，合同结算单结算含税总额的汇总值(仅分次结算的合同)
        Map<Object, BigDecimal> contractSettleOfTaxAmountMap = new HashMap(16);
        // Settlements are restricted to this project, audited status and the outgoing pay
        // direction.
        properties = String.join(",", "billno", "contract", "project", "settleoftaxamount");
        projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        projectFilter.and(new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue()));
        DynamicObject[] outContractSettles = BusinessDataServiceHelper.load("pmct_outcontract_settle",
                properties,
                new QFilter[]{projectFilter});
        if (outContractSettles != null && outContractSettles.length > 0) {
            // 进行遍历合同
            for (DynamicObject outContractSettle : outContractSettles) {
                DynamicObject contract = outContractSettle.getDynamicObject("contract");
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                            EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    // Only multipart-settlement contracts are summed; the others already took
                    // their settled total from totalsettleoftaxamount in the first pass.
                    if (contract.getBoolean("multipartsettlement")) {
                        //  判断合同的含税总额是否已经存储
                        if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            //     合同含税总额
                            BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                            contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                        }
                        BigDecimal settleOfTaxAmount = outContractSettle.getBigDecimal("settleoftaxamount");
                        //   判断合同的已结算含税总额是否已经存储
                        if (contractSettleOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            // 存在的时候，汇总金额
                            settleOfTaxAmount = settleOfTaxAmount.add(contractSettleOfTaxAmountMap.get(contract.getPkValue()));
                        }
                        // Settled amounts accumulate per contract, e.g. two settlements of 400 and
                        // 200 store 600.
                        contractSettleOfTaxAmountMap.put(contract.getPkValue(), settleOfTaxAmount);
                        if (!multiContractList.contains(contract.getPkValue())) {
                            multiContractList.add(contract.getPkValue());
                        }
                    }


                }
            }
        }
        // 将上述数据需要对应到分录中，
        if (multiContractList.size() > 0) {
            // The merge runs only when some pass touched a contract, so an empty result leaves the
            // first-pass grid untouched.
            this.getModel().beginInit();
            for (Object contractId : multiContractList) {
                // A contract that already has a row receives only outtotalapplyoftaxamount, and
                // only when that total is non-zero; its register and settlement sums are not
                // written here.
                if (contractIdList.contains(contractId)) {
                    //更新已申请金额（含税）
                    if (contractApplyOfTaxAmountMap.get(contractId) != null && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                        this.getModel().setValue("outtotalapplyoftaxamount", contractApplyOfTaxAmountMap.get(contractId), indexList.get(contractId));
                    }
                    // Skips row creation so each contract keeps a single row.
                    continue;
                }
                // 合同分录中不存在该合同，添加
                int newEntryRow = this.getModel().createNewEntryRow("outcomecontdetail");
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                // Totals default to zero, so a contract absent from a map, or with a zero sum,
                // still gets numeric values.
                BigDecimal totalSettleAmount = BigDecimal.ZERO;
                BigDecimal totalRegisterAmount = BigDecimal.ZERO;
                BigDecimal totalApplyAmount = BigDecimal.ZERO;
                // 基于合同获取已结算含税金额
                if (contractSettleOfTaxAmountMap.get(contractId) != null && contractSettleOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalSettleAmount = contractSettleOfTaxAmountMap.get(contractId);
                }
                // 登记金额
                if (contractRegisterOfTaxAmountMap.get(contractId) != null && contractRegisterOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalRegisterAmount = contractRegisterOfTaxAmountMap.get(contractId);
                }
                // 基于合同获取申请金额
                if (contractApplyOfTaxAmountMap.get(contractId) != null && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalApplyAmount = contractApplyOfTaxAmountMap.get(contractId);
                }
                // 赋值处理分录
                this.getModel().setValue("outcomecontract", contractId, newEntryRow);
                this.getModel().setValue("outcontractcurrency", contract.getDynamicObject("currency"), newEntryRow);
                this.getModel().setValue("outtotaloftaxamount", contract.getBigDecimal("totaloftaxamount"), newEntryRow);
                // For appended rows, settled comes from summed settlements, apply total from the
                // apply map, and outtotalapplyamount from summed registers instead of the
                // contract's totalrealoftaxamount.
                this.getModel().setValue("outtotalsettleamount", totalSettleAmount, newEntryRow);
                this.getModel().setValue("outtotalapplyoftaxamount", totalApplyAmount, newEntryRow);
                this.getModel().setValue("outtotalapplyamount", totalRegisterAmount, newEntryRow);
                // With no settlement the remaining amount equals the contract total, e.g. 1000 - 0
                // = 1000.
                this.getModel().setValue("outsurplusamount", contract.getBigDecimal("totaloftaxamount").subtract(totalSettleAmount), newEntryRow);
                // 已登记付款 分之 已结算
                if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("outapplyradio",
                            totalRegisterAmount.divide(totalSettleAmount,
                                    4, RoundingMode.HALF_UP).doubleValue(),
                            newEntryRow);
                }
                // Can go negative when registered exceeds settled, e.g. 0 - 300 = -300 for a
                // contract with payments but no settlement.
                this.getModel().setValue("outrecvuncolamount", totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                this.getModel().setValue("outtotalinvoiceamount", contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);
            }
            this.getModel().endInit();
            // Second redraw so the appended rows and the updated apply totals appear.
            this.getView().updateView("outcomecontdetail");
        }

    }

    /**
     * Returns the given amount, or BigDecimal.ZERO when it is null.
     */
    protected BigDecimal getDefaultZeroBigDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 按各个入口的自定义容器进行显隐处理：显示按钮对应的面板，隐藏其他面板
     */
    private void setVisibleFlexPanel(String buttonKey) {
        // An unlisted button key leaves this null, so no panel is taken off the hide list below.
        String showPanelKey = null;
        // The panel list must stay in step with the switch cases; each button key maps to exactly
        // one panel.
        List<String> panelList = new ArrayList<>();
        panelList.add("baseflexpanelap");
        panelList.add("teamflexpanelap");
        panelList.add("objeflexpanelap");
        panelList.add("fundflexpanelap");
        panelList.add("progflexpanelap");
        panelList.add("contractflexpanelap");
        panelList.add("workspvflexpanelap");
        panelList.add("probudgetflexpanelap");
        panelList.add("profileflexpanelap");
        panelList.add("regrebillflexpanelap");//内部收益认列单
        panelList.add("modifyinfoflexpanelap");
        switch (buttonKey) {
            case "workspvbuttonap":
                showPanelKey = "workspvflexpanelap";
                break;
            case "basebuttonap":
                showPanelKey = "baseflexpanelap";
                break;
            case "teambuttonap":
                showPanelKey = "teamflexpanelap";
                break;
            case "objebuttonap":
                showPanelKey = "objeflexpanelap";
                break;
            case "fundbuttonap":
                showPanelKey = "fundflexpanelap";
                break;
            case "progbuttonap":
                showPanelKey = "progflexpanelap";
                break;
            case "contractbuttonap":
                showPanelKey = "contractflexpanelap";
                break;
            case "probudgetbuttonap":
                showPanelKey = "probudgetflexpanelap";
                break;
            case "profilebuttonap":
                showPanelKey = "profileflexpanelap";
                break;
            case "modifybuttonap":
                showPanelKey = "modifyinfoflexpanelap";
                break;
            // The income recognition button maps to regrebillflexpanelap, whose key does not
            // follow the button-name pattern.
            case "inrevrecognbuttonap":
                showPanelKey = "regrebillflexpanelap";
                break;

        }
        // The shown panel is removed first so the hide loop does not hide it again.
        panelList.remove(showPanelKey);
        this.getView().setVisible(Boolean.TRUE, new String[]{showPanelKey});
        for (String panel : panelList) {
            getView().setVisible(Boolean.FALSE, new String[]{panel});
        }
    }

    /**
     * 通过被点击的按钮按键，来设置该按钮的选中样式
     * 此处使用border属性来将选中的按钮左边框显示为蓝色
     */
    private void setBtnClickStyle(String buttonKey) {
        // Only the left border side is 2px in the accent colour and the other sides are 0px, so
        // the selected button shows a single left-edge bar.
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#5e80eb");
        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        selectedborder.put("b", "0px_solid_#000000");
        selectedborder.put("l", "2px_solid_#5e80eb");
        selectedborder.put("r", "0px_solid_#000000");
        selectedborder.put("t", "0px_solid_#000000");
        selectedstyle.put("b", selectedborder);
        ctrl.put("s", selectedstyle);
        ctrl.put("bc", "#f2f6ff");
        this.getView().updateControlMetadata(buttonKey, ctrl);

    }

    /**
     * 设置按钮的未选中样式
     */
    private void setBtnUnClickStyle(String buttonKey) {
        // Sets every property the selected style sets, so applying it fully overwrites a previous
        // selection style.
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#000000");
        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        selectedborder.put("b", "0px_solid_#000000");
        selectedborder.put("l", "0px_solid_#000000");
        selectedborder.put("r", "0px_solid_#000000");
        selectedborder.put("t", "0px_solid_#000000");
        selectedstyle.put("b", selectedborder);
        ctrl.put("s", selectedstyle);
        ctrl.put("bc", "#ffffff");
        this.getView().updateControlMetadata(buttonKey, ctrl);
    }


    /**
     * 通过excludeBtnKey字段来判断本次点击的按钮是哪一个，设置该按钮的选中样式，并调用setBtnUnClickStyle方法清除其他按钮的选中样式。
     *
     * @param excludeBtnKey 本次点击的按钮标识
     */
    private void changeButtonStyle(String excludeBtnKey) {
        // 先设置当前点击的样式
        // 其他按钮的样式清空。
        List<String> buttList = new ArrayList<>();
        // This list must match the button keys handled in setVisibleFlexPanel; a key not in it
        // changes no styles at all.
        buttList.add("basebuttonap");
        buttList.add("teambuttonap");
        buttList.add("objebuttonap");
        buttList.add("fundbuttonap");
        buttList.add("progbuttonap");
        buttList.add("contractbuttonap");
        buttList.add("workspvbuttonap");
        buttList.add("probudgetbuttonap");
        buttList.add("profilebuttonap");
        buttList.add("inrevrecognbuttonap");// 内部收益认列单
        buttList.add("modifybuttonap");
        if (buttList.contains(excludeBtnKey)) {
            // The clicked key is removed first so the reset loop restyles only the other buttons
            // and does not undo the highlight.
            buttList.remove(excludeBtnKey);
            setBtnClickStyle(excludeBtnKey);
            //循环处理
            for (String butt : buttList) {
                setBtnUnClickStyle(butt);
            }
        }
    }
}
