/*
 * Dynamic field type codes: LONGTEXTTYPE is "longtext", ASSISTDATATYPE is "assistdata".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 动态字段类型
 */
public enum FieldTypeEnum {
    // 长文本
    LONGTEXTTYPE("longtext"),
    // 辅助资料
    ASSISTDATATYPE("assistdata");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
