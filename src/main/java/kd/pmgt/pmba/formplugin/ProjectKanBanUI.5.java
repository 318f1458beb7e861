/*
 * Fills and summarises a project dashboard form. updateIncomeContDetail rebuilds the income
 * contract grid. getContractExchangeRateMap turns the grid rows into per-contract rates.
 * updateContractAmount sums the income and outgoing grids into header totals in project currency
 * and caches each contract total as a string. updateSettlePieChart reads that cached total back
 * through getContractAmount. The grids must be filled before the rate maps and totals are built,
 * and updateContractAmount must run before the pie chart, or getContractAmount falls back to zero.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {

    /**
     * Builds the parameter map for the income or outgoing settlement pie, with a settled slice and
     * an unsettled slice, and hands it to initPieChart. The contract total comes from the page
     * cache and the settled total from the model, e.g. total 100 and settled 30 give slices 30 and
     * 70.
     */
    protected void updateSettlePieChart(boolean isIncome) {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("controlName", isIncome ? "insettlepiechart" : "outsettlepiechart");
        paramMap.put("chartTitle", ResManager.loadKDString("合同结算率", "ProjectKanBanUI_12", "pmgt-pmba-formplugin", new Object[0]));
        paramMap.put("itemOne", ResManager.loadKDString("累计结算金额", "ProjectKanBanUI_13", "pmgt-pmba-formplugin", new Object[0]));
        paramMap.put("itemTwo", ResManager.loadKDString("未结算金额", "ProjectKanBanUI_14", "pmgt-pmba-formplugin", new Object[0]));
        BigDecimal totalAmount = getContractAmount(isIncome);
        BigDecimal totalSettleAmount = (BigDecimal) this.getModel()
                .getValue(isIncome ? "totalinsettleamt" : "totaloutsettleamt");
        // When both totals are zero, the slices are set to 0 and 1, so the chart shows one full
        // unsettled slice instead of two zero slices.
        if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalSettleAmount.compareTo(BigDecimal.ZERO) == 0) {
            paramMap.put("valueTwo", BigDecimal.ONE);
            paramMap.put("valueOne", BigDecimal.ZERO);
        } else {
            paramMap.put("valueOne", totalSettleAmount);
            paramMap.put("valueTwo", totalAmount.subtract(totalSettleAmount));
        }
        paramMap.put("colorOne", "#5582f3");
        paramMap.put("colorTwo", "#999");
        initPieChart(paramMap);
    }

    //@description: 获取收入合同或支出合同金额（取自页面缓存，缺省为0） <br/>
    //@param isIncomeContract 是否是收入合同 <br/>
    protected BigDecimal getContractAmount(boolean isIncomeContract) {
        BigDecimal totalAmount;
        if (isIncomeContract) {
            // 收入合同金额
            String totalInContAmount = (String) this.getPageCache().get("totalincontamount");
            if (totalInContAmount == null) {
                totalAmount = BigDecimal.ZERO;
            } else {
                totalAmount = new BigDecimal(totalInContAmount);
            }
        } else {
            // 支出合同金额
            String totalOutContAmount = (String) this.getPageCache().get("totaloutcontamount");
            if (totalOutContAmount == null) {
                totalAmount = BigDecimal.ZERO;
            } else {
                totalAmount = new BigDecimal(totalOutContAmount);
            }
        }
        return totalAmount;
    }

	//@description: 更新项目看板收入合同和支出合同的金额 <br/>
    protected void updateContractAmount(Map<Object, BigDecimal> inExchangeRateMap, Map<Object, BigDecimal> outExchangeRateMap, DynamicObject project) {
        BigDecimal totalInAmount = BigDecimal.ZERO;
        BigDecimal totalSettleAmount = BigDecimal.ZERO;
        BigDecimal totalApplyAmount = BigDecimal.ZERO;
        BigDecimal totalRegisterAmount = BigDecimal.ZERO;
        // 收入合同
        DynamicObjectCollection inContractEntry = this.getModel().getEntryEntity("incomecontdetail");
        for (DynamicObject entry : inContractEntry) {
            DynamicObject contract = (DynamicObject) entry.getDynamicObject("incomecontract");
            // The rate converts the row's contract-currency amounts into project currency before
            // they are summed, e.g. amount 1000 at rate 7 adds 7000.
            BigDecimal rate = inExchangeRateMap.get(contract.getPkValue());
            // 合同金额
            BigDecimal amount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotaloftaxamount")).multiply(rate);
            totalInAmount = totalInAmount.add(amount);
            // 结算金额
            BigDecimal settleAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotalsettleamount")).multiply(rate);
            totalSettleAmount = totalSettleAmount.add(settleAmount);
            // 申请金额
            BigDecimal applyAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotalapplyoftaxamount")).multiply(rate);
            totalApplyAmount = totalApplyAmount.add(applyAmount);
        }
        // 登记金额
        BigDecimal totalRealAmount = BigDecimal.ZERO;
        //登记金额根据已审核收款申请单的含税实收金额计算
        if (project != null) {
            // The registered amount does not come from the grid. It is the sum of entryrecamount
            // on every entry of the loaded bills that match this project and the checked status,
            // and it is skipped entirely when project is null.
            QFilter applyFilter = new QFilter("entryentity.contpro", "=", project.getPkValue())
                    .and("billstatus", "=", StatusEnum.CHECKED.getValue());
            DynamicObject[] incomeApply = BusinessDataServiceHelper.load("pmct_incomeapply",
                    String.join(",", "entryentity.entryrecamount", "entryentity.entryrecnotaxamount"), new QFilter[]{applyFilter});
            for (DynamicObject imcomeapplyDO : incomeApply) {
                DynamicObjectCollection detailApplyDOC = imcomeapplyDO.getDynamicObjectCollection("entryentity");
                for (DynamicObject detailIncomeApply : detailApplyDOC) {
                    totalRealAmount = totalRealAmount.add(detailIncomeApply.getBigDecimal("entryrecamount"));
                }
            }
        }
        totalRegisterAmount = totalRealAmount;
        // Caches the raw project-currency total, not the formatted text, so getContractAmount and
        // the pie chart can do arithmetic on it.
        this.getPageCache().put("totalincontamount", totalInAmount.toString());
        DynamicObject projectCurrency = (DynamicObject) this.getModel().getValue("currency");
        String sign = projectCurrency.getString("sign");
        // Shows the total in units of ten thousand with the currency sign in front. Dividing at
        // scale 10, stripping trailing zeros and printing plainly turns 1234500 into "123.45", and
        // 100000 into "10" rather than "1E+1".
        this.getModel().setValue("totalincontamount", sign + totalInAmount.divide(BigDecimal.valueOf(10000), 10, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString());
        this.getModel().setValue("totalinsettleamt", totalSettleAmount);
        this.getModel().setValue("totalinapplyamt", totalApplyAmount);
        this.getModel().setValue("totalinregisteramt", totalRegisterAmount);
        this.getView().updateView("totalincontamount");
        this.getView().updateView("totalinsettleamt");
        this.getView().updateView("totalinapplyamt");
        this.getView().updateView("totalinregisteramt");

        // 支出合同
        BigDecimal totalOutAmount = BigDecimal.ZERO;
        // The settle and apply accumulators are reused from the income pass and must be reset
        // here, or the outgoing figures would include the income sums.
        totalSettleAmount = BigDecimal.ZERO;
        totalApplyAmount = BigDecimal.ZERO;
        DynamicObjectCollection outContractEntry = this.getModel().getEntryEntity("outcomecontdetail");
        for (DynamicObject entry : outContractEntry) {
            DynamicObject contract = (DynamicObject) entry.getDynamicObject("outcomecontract");
            BigDecimal rate = outExchangeRateMap.get(contract.getPkValue());
            // 合同金额
            BigDecimal amount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotaloftaxamount")).multiply(rate);
            totalOutAmount = totalOutAmount.add(amount);
            // 结算金额
            BigDecimal settleAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotalsettleamount")).multiply(rate);
            totalSettleAmount = totalSettleAmount.add(settleAmount);
            // 申请金额
            BigDecimal applyAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotalapplyoftaxamount")).multiply(rate);
            totalApplyAmount = totalApplyAmount.add(applyAmount);
        }
        // 登记金额
        totalRegisterAmount = BigDecimal.ZERO;
        //登记金额根据已审核付款申请单的含税实付金额计算
        if (project != null) {
            QFilter applyFilter = new QFilter("entryentity.contpro", "=", project.getPkValue())
                    .and("billstatus", "=", StatusEnum.CHECKED.getValue());
            DynamicObject[] paymentApply = BusinessDataServiceHelper.load("pmct_paymentapply",
                    String.join(",", "entryentity.entrypaidamount", "entryentity.entrypaidexcltaxamount"), new QFilter[]{applyFilter});
            for (DynamicObject payment : paymentApply) {
                DynamicObjectCollection detailPayments = payment.getDynamicObjectCollection("entryentity");
                for (DynamicObject detailPay : detailPayments) {
                    totalRegisterAmount = totalRegisterAmount.add(detailPay.getBigDecimal("entrypaidamount"));
                }
            }
        }
        // The sign from the project currency is reused, so both contract totals and the profit
        // share one currency prefix.
        this.getPageCache().put("totaloutcontamount", totalOutAmount.toString());
        this.getModel().setValue("totaloutcontamount", sign + totalOutAmount.divide(BigDecimal.valueOf(10000), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString());
        this.getModel().setValue("totaloutsettleamt", totalSettleAmount);
        this.getModel().setValue("totaloutapplyamt", totalApplyAmount);
        this.getModel().setValue("totaloutregisteramt", totalRegisterAmount);
        this.getView().updateView("totaloutcontamount");
        this.getView().updateView("totaloutsettleamt");
        this.getView().updateView("totaloutapplyamt");
        this.getView().updateView("totaloutregisteramt");

        // 利润（万元）
        BigDecimal profit = totalInAmount.subtract(totalOutAmount);
        this.getModel().setValue("profit", sign + profit.divide(BigDecimal.valueOf(10000), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString());
        // 利润率
        if (totalInAmount.compareTo(BigDecimal.ZERO) != 0) {
            this.getModel().setValue("profitrate", profit.divide(totalInAmount, 10, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100L)));
            this.getView().updateView("profitrate");
        }
        this.getView().updateView("profit");
    }

    /**
     * For each row of the chosen grid, CurrencyHelper derives a rate from the row's contract, the
     * project currency and the project rate table. The rate is stored under the contract's primary
     * key, so duplicate rows for one contract collapse to a single entry. updateContractAmount
     * consumes the result.
     */
    protected Map<Object, BigDecimal> getContractExchangeRateMap(boolean isIncome) {
        HashMap<Object, BigDecimal> exchangeRateMap = new HashMap<Object, BigDecimal>();
        DynamicObject projectCurrency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject exchangeTable = (DynamicObject) this.getModel().getValue("projectratetable");
        DynamicObjectCollection incomeContDetailCol =
                this.getModel().getEntryEntity(isIncome ? "incomecontdetail" : "outcomecontdetail");
        for (DynamicObject entry : incomeContDetailCol) {
            DynamicObject contract = entry.getDynamicObject(isIncome ? "incomecontract" : "outcomecontract");
            BigDecimal exchangeRate = CurrencyHelper.getExchangeRateByContract(contract, projectCurrency, exchangeTable);
            exchangeRateMap.put(contract.getPkValue(), exchangeRate);
        }
        return exchangeRateMap;
    }


    /**
     * Rebuilds the income contract grid in two passes, giving each contract one row. The first
     * pass adds contracts that are not multipart-settled, taking their own totals. The second pass
     * adds multipart-settled contracts, with amounts summed from checked apply, register and
     * settlement bills of this project. project must not be null, since its primary key is read at
     * once.
     */
    protected void updateIncomeContDetail(DynamicObject project) {
        // Clearing first means repeated calls replace the rows instead of appending duplicates,
        // and it lets the first pass use row indexes 0 to n−1 directly.
        this.getModel().deleteEntryData("incomecontdetail");
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "in");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        // Only contracts with multipartsettlement false are taken here. Each later pass skips
        // those contracts, so no contract gets rows from both passes.
        QFilter multiContractFilter = new QFilter("multipartsettlement", "=", false);
        DynamicObject[] inContractCol = BusinessDataServiceHelper.load("pmct_incontract", "id,currency,totaloftaxamount,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount,totalrealoftaxamount,totalinvoiceoftaxamount",
                new QFilter[]{projectFilter, payDirectionFilter, billStatusFilter, multiContractFilter});
        if (inContractCol != null && inContractCol.length > 0) {
            // The rows are created in bulk and then filled by index inside beginInit/endInit, so
            // the writes run in the model's init mode rather than as one-by-one edits.
            this.getModel().batchCreateNewEntryRow("incomecontdetail", inContractCol.length);
            this.getModel().beginInit();
            for (int i = 0; i < inContractCol.length; i++) {
                this.getModel().setValue("incontractcurrency", inContractCol[i].getDynamicObject("currency"), i);
                this.getModel().setValue("incomecontract", inContractCol[i].getPkValue(), i);
                this.getModel().setValue("intotaloftaxamount", inContractCol[i].getBigDecimal("totaloftaxamount"), i);
                this.getModel().setValue("intotalsettleamount", inContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                // Remaining amount is contract total minus settled total, e.g. 100 − 30 = 70.
                this.getModel().setValue("insurplusamount",
                        inContractCol[i].getBigDecimal("totaloftaxamount").subtract(inContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);
                this.getModel().setValue("intotalapplyoftaxamount", inContractCol[i].getBigDecimal("totalapplyoftaxamount"), i);
                this.getModel().setValue("intotalapplyamount", inContractCol[i].getBigDecimal("totalrealoftaxamount"), i);
                BigDecimal totalSettleOfTaxAmount = inContractCol[i].getBigDecimal("totalsettleoftaxamount");
                // The collection ratio is realised over settled, at scale 10, stored as a double,
                // e.g. 45 / 60 = 0.75. It is left unset when settled is null or zero.
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("inapplyradio",
                            inContractCol[i].getBigDecimal("totalrealoftaxamount").
                                    divide(totalSettleOfTaxAmount, 10, RoundingMode.HALF_UP).doubleValue(), i);
                }
                // Received-but-uncollected is settled minus realised, e.g. 60 − 45 = 15.
                this.getModel().setValue("inrecvuncolamount",
                        inContractCol[i].getBigDecimal("totalsettleoftaxamount").subtract(inContractCol[i].getBigDecimal("totalrealoftaxamount")), i);
                this.getModel().setValue("intotalinvoiceamount", inContractCol[i].getBigDecimal("totalinvoiceoftaxamount"), i);
            }
            this.getModel().endInit();
        }
        this.getView().updateView("incomecontdetail");

        // The list keeps each multipart contract once, in first-seen order: apply bills, then
        // register bills, then settlement bills. That order becomes the order of the appended
        // rows. The maps hold per-contract sums keyed by primary key.
        List<Object> multiContractList = new ArrayList<>(10);
        Map<Object, BigDecimal> contractOriginalOfTaxAmountMap = new HashMap<>(16);
        //contractId, applyoftaxamount
        Map<Object, BigDecimal> contractApplyOfTaxAmountMap = new HashMap<>(16);
        //contractId, receiptoftaxamount
        Map<Object, BigDecimal> contractRegisterOfTaxAmountMap = new HashMap<>(16);

        //1.获取收入申请单中的合同
        String properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "applyoftaxamount");
        // The query filters only on checked status, so it loads checked income apply bills for all
        // projects. The project match happens in memory on each entry's contpro.
        DynamicObject[] incomeApplyS = BusinessDataServiceHelper.load(
                "pmct_incomeapply", properties, new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeApplyS.length > 0) {
            for (DynamicObject incomeApply : incomeApplyS) {
                DynamicObjectCollection contractEntry = incomeApply.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    //筛选合同项目为本项目的分录
                    List<DynamicObject> contractList =
                            contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro") != null &&
                                    contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                // The full contract is reloaded to read multipartsettlement and
                                // originaloftaxamount, which costs one query per matching entry.
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                                //只处理按分次结算的合同
                                if (!contract.getBoolean("multipartsettlement")) {
                                    continue;
                                }
                                //判断合同是否已经添加
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                // Apply amounts add up per contract across entries and bills, e.g.
                                // entries of 10 and 15 give 25.
                                BigDecimal applyOfTaxAmount = contractObject.getBigDecimal("applyoftaxamount");
                                if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        //2.获取收入登记单中的合同
        properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "receiptoftaxamount");
        // Same steps as the apply bills, but summing receiptoftaxamount from checked income
        // register entries of this project into the register map.
        DynamicObject[] incomeRegisters = BusinessDataServiceHelper.load(
                "pmct_incomeregister", properties, new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeRegisters != null && incomeRegisters.length > 0) {
            for (DynamicObject incomeRegister : incomeRegisters) {
                DynamicObjectCollection contractEntry = incomeRegister.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    //筛选合同项目为本项目的分录
                    List<DynamicObject> contractList =
                            contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro") != null &&
                                    contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                                //只处理按分次结算的合同
                                if (!contract.getBoolean("multipartsettlement")) {
                                    continue;
                                }
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                BigDecimal registerAmount = contractObject.getBigDecimal("receiptoftaxamount");
                                if (contractRegisterOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    registerAmount = registerAmount.add(contractRegisterOfTaxAmountMap.get(contract.getPkValue()));
                                }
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

        //3.获取合同结算单中的合同
        Map<Object, BigDecimal> contractSettleOfTaxAmountMap = new HashMap<>(16);
        properties = String.join(",", "contract", "project", "settleoftaxamount");
        // Unlike the first two sources, the settlement bills are filtered by project, checked
        // status and inbound pay direction in the query itself.
        projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        projectFilter.and(new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue()));
        DynamicObject[] inContractSettles = BusinessDataServiceHelper.load(
                "pmct_incontract_settle", properties, new QFilter[]{projectFilter});
        if (inContractSettles != null && inContractSettles.length > 0) {
            for (DynamicObject inContractSettle : inContractSettles) {
                DynamicObject contract = inContractSettle.getDynamicObject("contract");
                if (contract != null) {
                    // The settlement bill's contract reference is reloaded as a full contract so
                    // its multipart flag can be tested; non-multipart contracts are ignored.
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                    //筛选分次结算的合同
                    if (contract.getBoolean("multipartsettlement")) {
                        if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                            contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                        }
                        // Settlement amounts add up per contract, e.g. two settlements of 40 and
                        // 20 give 60.
                        BigDecimal settleOfTaxAmount = inContractSettle.getBigDecimal("settleoftaxamount");
                        if (contractSettleOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            settleOfTaxAmount = settleOfTaxAmount.add(contractSettleOfTaxAmountMap.get(contract.getPkValue()));
                        }
                        contractSettleOfTaxAmountMap.put(contract.getPkValue(), settleOfTaxAmount);
                        if (!multiContractList.contains(contract.getPkValue())) {
                            multiContractList.add(contract.getPkValue());
                        }
                    }
                }
            }
        }

        // Appends one row per multipart contract after the first-pass rows. createNewEntryRow
        // returns the new row's index, which the setValue calls below target.
        if (multiContractList.size() > 0) {
            this.getModel().beginInit();
            for (Object contractId : multiContractList) {
                int newEntryRow = this.getModel().createNewEntryRow("incomecontdetail");
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, EntityMetadataCache.getDataEntityType("pmct_incontract"));
                BigDecimal totalSettleAmount = BigDecimal.ZERO;
                BigDecimal totalRegisterAmount = BigDecimal.ZERO;
                BigDecimal totalApplyAmount = BigDecimal.ZERO;
                // A sum that is missing or exactly zero leaves the total at zero, so contracts
                // found in only one or two of the three sources still get well-defined values.
                if (contractSettleOfTaxAmountMap.get(contractId) != null && contractSettleOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalSettleAmount = contractSettleOfTaxAmountMap.get(contractId);
                }
                if (contractRegisterOfTaxAmountMap.get(contractId) != null && contractRegisterOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalRegisterAmount = contractRegisterOfTaxAmountMap.get(contractId);
                }
                if (contractApplyOfTaxAmountMap.get(contractId) != null && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalApplyAmount = contractApplyOfTaxAmountMap.get(contractId);
                }
                this.getModel().setValue("incomecontract", contractId, newEntryRow);
                this.getModel().setValue("incontractcurrency", contract.getDynamicObject("currency"), newEntryRow);
                this.getModel().setValue("intotaloftaxamount", contract.getBigDecimal("totaloftaxamount"), newEntryRow);
                this.getModel().setValue("intotalsettleamount", totalSettleAmount, newEntryRow);
                this.getModel().setValue("intotalapplyoftaxamount", totalApplyAmount, newEntryRow);
                // The register sum goes into intotalapplyamount, the same column the first pass
                // fills from totalrealoftaxamount, so the ratio and uncollected columns are
                // computed the same way for both kinds of row.
                this.getModel().setValue("intotalapplyamount", totalRegisterAmount, newEntryRow);
                this.getModel().setValue("insurplusamount", contract.getBigDecimal("totaloftaxamount").subtract(totalSettleAmount), newEntryRow);
                if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // This ratio is rounded to scale 4 rather than 10, e.g. 45 / 60 becomes
                    // 0.7500. It is skipped when nothing is settled.
                    this.getModel().setValue("inapplyradio", totalRegisterAmount.divide(totalSettleAmount, 4, RoundingMode.HALF_UP).doubleValue(), newEntryRow);
                }
                this.getModel().setValue("inrecvuncolamount", totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                this.getModel().setValue("intotalinvoiceamount", contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);
            }
            this.getModel().endInit();
            // Only this path needs another refresh; the first pass already refreshed the grid
            // after its own rows.
            this.getView().updateView("incomecontdetail");
        }
    }
}
