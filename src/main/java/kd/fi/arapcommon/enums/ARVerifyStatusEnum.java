/*
 * Maps the unverified state to the stored code A, which AutoRevcfmService writes on every bill it
 * creates.
 */
package kd.fi.arapcommon.enums;

/**
 * 应收核销状态
 */
public enum ARVerifyStatusEnum {
    UNVERIFY("A");

    private final String value;

    ARVerifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
