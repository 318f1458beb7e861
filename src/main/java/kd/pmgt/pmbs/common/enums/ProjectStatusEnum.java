/*
 * Project status constants that pair a status code with the primary key of its status record.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态：value 是状态编码，id 是状态资料的主键
 */
public enum ProjectStatusEnum {
    // 业务关闭
    BUSSINESS_CLOSE("08", "1008"),
    // 财务关闭
    FINANCIAL_CLOSE("09", "1009");

    private final String value;
    /**
     * Kept as a String, unlike the long keys used elsewhere.
     */
    private final String id;

    ProjectStatusEnum(String value, String id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return id;
    }
}
