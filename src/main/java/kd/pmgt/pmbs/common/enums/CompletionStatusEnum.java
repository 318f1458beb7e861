/*
 * Task completion status codes, each constant's value being the lower-case text of its name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 任务完成状态
 */
public enum CompletionStatusEnum {
    // 逾期未完成
    OVERDUE("overdue"),
    // 逾期完成
    OVERDUECOMPLETE("overduecomplete"),
    // 进行中
    PROGRESSING("progressing"),
    // 未开始
    UNSTART("unstart"),
    // 按期完成
    ONTIMECOMPLETE("ontimecomplete"),
    // 预计延期
    ESTIMATEDELAY("estimatedelay");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
