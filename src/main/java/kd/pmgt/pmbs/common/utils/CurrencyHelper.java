/*
 * Finds the exchange rate that converts a contract's currency into the project's currency.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别汇率
 */
public class CurrencyHelper {

    /**
     * 合同币别到项目币别的汇率：币别相同或缺一方时为 1，否则取汇率表中该币别对（bd_exrate：exratetable、orgcur、cur、excval）的汇率，没有汇率表或汇率时为 1
     *
     * @param contract        合同
     * @param projectCurrency 项目币别
     * @param exchangeTable   汇率表
     */
    public static BigDecimal getExchangeRateByContract(DynamicObject contract, DynamicObject projectCurrency, DynamicObject exchangeTable) {
        DynamicObject contractCurrency = contract.getDynamicObject("currency");
        // Any of these four cases returns 1, so a contract amount multiplied by the result stays
        // unchanged.
        if (contractCurrency == null || projectCurrency == null
                || contractCurrency.getPkValue().equals(projectCurrency.getPkValue()) || exchangeTable == null) {
            return BigDecimal.ONE;
        }
        // Only the direction from contract currency to project currency is looked up; a rate
        // stored the other way round is not found, and 1 is returned.
        QFilter filter = new QFilter("exratetable", "=", exchangeTable.getPkValue())
                .and("orgcur", "=", contractCurrency.getPkValue())
                .and("cur", "=", projectCurrency.getPkValue());
        DynamicObject rate = BusinessDataServiceHelper.loadSingle("bd_exrate", "excval", new QFilter[]{filter});
        return rate == null ? BigDecimal.ONE : rate.getBigDecimal("excval");
    }
}
