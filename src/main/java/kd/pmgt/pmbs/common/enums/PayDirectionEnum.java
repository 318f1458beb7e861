/*
 * Payment direction codes: IN is "in" and OUT is "out".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 收支方向
 */
public enum PayDirectionEnum {
    // 收入
    IN("in"),
    // 支出
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
