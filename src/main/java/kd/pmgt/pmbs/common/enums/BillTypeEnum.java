/*
 * Bill type codes compared as text; ADJUST is "ADJUST".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据类型，作为过滤值时按其文本比较
 */
public enum BillTypeEnum {
    // 调整单
    ADJUST("ADJUST");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
