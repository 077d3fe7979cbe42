/*
 * Discount modes, each carrying the stored code returned by getValue.
 */
package kd.fi.ar.enums;

/**
 * 折扣方式
 */
public enum DiscountModeEnum {
    PERCENT("A");

    private final String value;

    DiscountModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
