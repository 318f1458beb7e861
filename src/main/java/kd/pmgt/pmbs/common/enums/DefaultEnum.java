/*
 * Yes/no code; YES is "1".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 是否
 */
public enum DefaultEnum {
    // 是
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
