/*
 * Describes a resolved accrual scheme, returned by IAccrual.getSchemeInfo and passed back into
 * genTargetBills: the organization, method, frequency, a spread flag and the scheme's entries.
 */
package kd.fi.ar.business.baddebt.info;

import java.util.List;

/**
 * 计提方案：组织、计提方法、频率、是否分摊及方案分录
 */
public class AccrualSchemeInfo {

    private String orgId;
    private String method;
    private String frequency;
    private boolean spread;
    /**
     * Null until setEntries is called, so readers must set it before iterating.
     */
    private List<AccrualSchemeEntryInfo> entries;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setSpread(boolean spread) {
        this.spread = spread;
    }

    public List<AccrualSchemeEntryInfo> getEntries() {
        return entries;
    }

    public void setEntries(List<AccrualSchemeEntryInfo> entries) {
        this.entries = entries;
    }
}
