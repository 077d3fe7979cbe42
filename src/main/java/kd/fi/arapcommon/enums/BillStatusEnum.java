/*
 * Maps the saved and audited bill states to their stored one-letter codes, A and C.
 */
package kd.fi.arapcommon.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    SAVE("A"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
