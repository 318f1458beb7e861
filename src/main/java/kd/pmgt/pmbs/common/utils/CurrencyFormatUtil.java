/*
 * Formats an amount as display text using a currency's sign and amount precision.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别金额格式化
 */
public class CurrencyFormatUtil {

    /**
     * 按币别格式化金额：币别符号，再加按金额精度四舍五入、带千分位的金额
     *
     * @param currency 币别
     * @param amount   金额
     */
    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        int precision = currency.getInt("amtprecision");
        // Locale.US fixes comma grouping and a dot decimal point whatever the server locale; with
        // precision 2 and sign ¥, 1500.5 becomes ¥1,500.50.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setMinimumFractionDigits(precision);
        format.setMaximumFractionDigits(precision);
        // HALF_UP rounds 0.125 at precision 2 to 0.13 instead of the formatter's default half-even
        // 0.12.
        format.setRoundingMode(RoundingMode.HALF_UP);
        String sign = currency.getString("sign");
        return (sign == null ? "" : sign) + format.format(amount);
    }
}
