/*
 * Immutable value for one field mapping, used as a set element: equality and hashing cover all
 * four strings, so duplicate mappings collapse.
 */
package kd.fi.arapcommon.vo.adjexch;

import java.util.Objects;

/**
 * 单据字段映射：源单位置（实体或分录）上的字段对应目标单位置上的字段
 */
public class BillFieldMappingVO {

    /**
     * A site is a bill entity key or an entry key, such as "ar_finarbill" or "entry" in the
     * provision test mappings.
     */
    private final String srcFieldSite;
    private final String srcField;
    private final String targetFieldSite;
    private final String targetField;

    public BillFieldMappingVO(String srcFieldSite, String srcField, String targetFieldSite, String targetField) {
        this.srcFieldSite = srcFieldSite;
        this.srcField = srcField;
        this.targetFieldSite = targetFieldSite;
        this.targetField = targetField;
    }

    public String getSrcFieldSite() {
        return srcFieldSite;
    }

    public String getSrcField() {
        return srcField;
    }

    public String getTargetFieldSite() {
        return targetFieldSite;
    }

    public String getTargetField() {
        return targetField;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BillFieldMappingVO)) {
            return false;
        }
        BillFieldMappingVO other = (BillFieldMappingVO) o;
        // Objects.equals lets a null field match a null field.
        return Objects.equals(srcFieldSite, other.srcFieldSite) && Objects.equals(srcField, other.srcField)
                && Objects.equals(targetFieldSite, other.targetFieldSite) && Objects.equals(targetField, other.targetField);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the hash contract.
        return Objects.hash(srcFieldSite, srcField, targetFieldSite, targetField);
    }
}
