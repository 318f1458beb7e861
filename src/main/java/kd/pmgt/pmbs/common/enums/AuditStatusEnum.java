/*
 * Audit status codes; AUDITED is the code "C".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 审批状态
 */
public enum AuditStatusEnum {
    // 已审批
    AUDITED("C");

    private final String value;

    AuditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
