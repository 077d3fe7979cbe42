/*
 * Accrual frequencies, each carrying the lowercase code returned by getValue, such as month.
 */
package kd.fi.ar.enums;

/**
 * 计提频率
 */
public enum FrequencyEnum {
    MONTH("month"),
    SEASON("season"),
    YEAR("year");

    private final String value;

    FrequencyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
