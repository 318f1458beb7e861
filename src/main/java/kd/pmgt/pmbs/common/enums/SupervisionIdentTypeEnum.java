/*
 * Supervision identification type code; UNAUDIT is "unaudit".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 监督标识类型
 */
public enum SupervisionIdentTypeEnum {
    // 未审核
    UNAUDIT("unaudit");

    private final String value;

    SupervisionIdentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
