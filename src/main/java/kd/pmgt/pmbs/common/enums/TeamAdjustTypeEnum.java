/*
 * Team adjustment type code; APPLY_IN is "applyin".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目团队调整类型
 */
public enum TeamAdjustTypeEnum {
    // 申请加入
    APPLY_IN("applyin");

    private final String value;

    TeamAdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
