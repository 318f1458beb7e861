/*
 * Bill status codes: CHECKED is "C" and UNCHECKED is "B".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    // 已审核
    CHECKED("C"),
    // 已提交
    UNCHECKED("B");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
