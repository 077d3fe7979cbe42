/*
 * Settings for one accrual run, built once and handed to each handler's constructor, so all
 * handlers in the run see the same organization, date range, previous period, flags, precision and
 * scheme. Every field is final and there are no setters, so a different organization or range
 * needs a new context. The scheme is stored by reference, not copied, and the two selector methods
 * read their field lists from it.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.util.Date;
import java.util.List;

import kd.fi.ar.vo.baddebtnew.AccrualScheme;

/**
 * 坏账计提上下文：组织、计提区间、上一期间、计提方案与本位币精度，供各源单与冲销处理器共用
 */
public class BadDebtContext {

    private final Long orgId;
    private final Date startDate;
    private final Date endDate;
    /**
     * May be null, as the example passes.
     */
    private final Long lastPeriodId;
    private final boolean period;
    private final boolean materialSettle;
    /**
     * Number of decimal places used for local-currency amounts; the example passes 2.
     */
    private final int precision;
    private final AccrualScheme accrualScheme;

    public BadDebtContext(Long orgId, Date startDate, Date endDate, Long lastPeriodId, boolean period,
            boolean materialSettle, int precision, AccrualScheme accrualScheme) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.lastPeriodId = lastPeriodId;
        this.period = period;
        this.materialSettle = materialSettle;
        this.precision = precision;
        this.accrualScheme = accrualScheme;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getLastPeriodId() {
        return lastPeriodId;
    }

    /** 是否期初计提 */
    public boolean isPeriod() {
        return period;
    }

    /** 财务应收是否按物料结算 */
    public boolean isMaterialSettle() {
        return materialSettle;
    }

    public int getPrecision() {
        return precision;
    }

    public AccrualScheme getAccrualScheme() {
        return accrualScheme;
    }

    /** 收款单需查询的冲销维度字段 */
    public List<String> getOffsetFieldSelectorForRec() {
        // Delegates to the scheme, so accrualScheme must be non-null when this is called; the
        // constructor does not check it.
        return accrualScheme.getOffsetFieldForRecBill();
    }

    /** 预收款单需查询的冲销维度字段 */
    public List<String> getOffsetFieldSelectorForReceived() {
        // Same dependency on a non-null scheme as the receipt-bill selector.
        return accrualScheme.getOffsetFieldForReceivedBill();
    }
}
