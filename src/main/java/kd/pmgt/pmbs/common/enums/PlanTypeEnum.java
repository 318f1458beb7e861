/*
 * Plan type code; DEPTFENJIEPLAN is "deptfenjieplan".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 计划类型
 */
public enum PlanTypeEnum {
    // 部门分解计划
    DEPTFENJIEPLAN("deptfenjieplan");

    private final String value;

    PlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
