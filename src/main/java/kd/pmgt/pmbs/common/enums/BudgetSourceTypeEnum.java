/*
 * Budget source type codes; IN is "in", TOTAL is "total" and OUT is "out".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型
 */
public enum BudgetSourceTypeEnum {
    // 内部预算
    IN("in"),
    // 总预算
    TOTAL("total"),
    // 年度预算
    OUT("out");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
