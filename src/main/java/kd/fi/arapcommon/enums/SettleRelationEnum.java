/*
 * Lists four settlement relations, each paired with a lower-case string code, returned by
 * getValue, that matches the constant's name.
 */
package kd.fi.arapcommon.enums;

/**
 * 结算关系
 */
public enum SettleRelationEnum {
    BADDEBTLOSS("baddebtloss"),
    PAYTRANS("paytrans"),
    ARTRANSFER("artransfer"),
    PREMSETTLE("premsettle");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
