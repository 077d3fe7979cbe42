/*
 * Loads the organization's bills of one entity that are in audit status and pass the optional
 * filters, and turns each one into a new bad-debt reserve bill. The constructor fixes the entity,
 * policy, period, method, frequency and a set of already-handled bill ids. genBaddebtReserve
 * builds the query from the filter and uses getUnsettleAmt, which sums the entry field named by
 * the overridable getUnsettleAmtField. The id set is both read and written, so instances sharing
 * one set never reserve the same bill twice.
 */
package kd.fi.ar.business.baddebt.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.business.baddebt.IReserve;
import kd.fi.ar.business.baddebt.info.AccrualFilterParam;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 按财务应收单生成坏账预提单：本组织已审核、符合筛选条件且尚未生成过的单据，各生成一张，
 * 未处理金额取分录未结算金额之和，预提金额 = 本位币未处理金额 * 计提比例%
 */
public class FinReserveImpl implements IReserve {

    /**
     * Divisor for the rate, which is a percentage.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private final String entityKey;
    private final DynamicObject policy;
    private final DynamicObject currPeriod;
    private final Long orgPk;
    private final String method;
    private final String frequency;
    /**
     * Held by reference, not copied, so ids added during generation are visible to the caller and
     * to any other instance given the same set.
     */
    private final Set<Long> idSet;
    private final boolean isFirst;

    public FinReserveImpl(String entityKey, DynamicObject policy, DynamicObject currPeriod, Long orgPk, String method,
            String frequency, Set<Long> idSet, boolean isFirst) {
        this.entityKey = entityKey;
        this.policy = policy;
        this.currPeriod = currPeriod;
        this.orgPk = orgPk;
        this.method = method;
        this.frequency = frequency;
        this.idSet = idSet;
        this.isFirst = isFirst;
    }

    @Override
    public List<DynamicObject> genBaddebtReserve(AccrualFilterParam filterParam) {
        // Organization and status conditions always apply; the other conditions are added only
        // when their filter value is present.
        QFilter filter = new QFilter("org", "=", orgPk);
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        if (EmptyUtils.isNotEmpty(filterParam.getBillTypeList())) {
            filter.and(new QFilter("billtype", "in", filterParam.getBillTypeList()));
        }
        if (EmptyUtils.isNotEmpty(filterParam.getAsstactType())) {
            filter.and(new QFilter("asstacttype", "=", filterParam.getAsstactType()));
        }
        if (EmptyUtils.isNotEmpty(filterParam.getAsstactList())) {
            filter.and(new QFilter("asstact", "in", filterParam.getAsstactList()));
        }
        if (filterParam.getBeginDate() != null) {
            filter.and(new QFilter("bizdate", ">=", filterParam.getBeginDate()));
        }
        // With no end date in the filter, the upper business-date bound is the current period's
        // end date, so currPeriod must be non-null.
        filter.and(new QFilter("bizdate", "<=",
                filterParam.getEndDate() != null ? filterParam.getEndDate() : currPeriod.getDate("enddate")));

        List<DynamicObject> reserves = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityKey, "*", new QFilter[]{filter})) {
            Long billId = bill.getLong("id");
            BigDecimal unsettleAmt = getUnsettleAmt(bill);
            // Bills already in idSet, or whose summed unprocessed amount is exactly zero, get no
            // reserve; a negative sum still produces one.
            if (idSet.contains(billId) || unsettleAmt.signum() == 0) {
                continue;
            }
            DynamicObject reserve = BusinessDataServiceHelper.newDynamicObject("ar_baddebtreservebill");
            BaddebtHelper.buildBaseBaddebt(bill, reserve);
            // A missing exchange rate counts as 1, so the local amount then equals the original
            // amount.
            BigDecimal exchangeRate = bill.getBigDecimal("exchangerate") == null ? BigDecimal.ONE : bill.getBigDecimal("exchangerate");
            BigDecimal unsettleLocalAmt = unsettleAmt.multiply(exchangeRate);
            BigDecimal rate = filterParam.getRate() == null ? BigDecimal.ZERO : filterParam.getRate();
            reserve.set("period", currPeriod.getPkValue());
            reserve.set("policy", policy == null ? null : policy.getPkValue());
            reserve.set("accrualmethod", method);
            reserve.set("accrualfrequency", frequency);
            reserve.set("range", filterParam.getRange());
            reserve.set("isinit", isFirst);
            reserve.set("exchangerate", exchangeRate);
            reserve.set("unsettleamt", unsettleAmt);
            reserve.set("unsettlelocalamt", unsettleLocalAmt);
            reserve.set("referencerate", rate);
            // Example: unprocessed 500, exchange rate 1 and rate 10 give 500 × 10 / 100 = 50.00,
            // rounded half-up to two places; a null rate gives 0.00.
            reserve.set("baddebtreserveamt", unsettleLocalAmt.multiply(rate).divide(HUNDRED, 2, RoundingMode.HALF_UP));
            // Recorded only after the reserve is built, so a skipped bill stays eligible for a
            // later call.
            idSet.add(billId);
            reserves.add(reserve);
        }
        return reserves;
    }

    /**
     * 分录上的未处理金额字段：未结算金额
     */
    protected String getUnsettleAmtField() {
        return "e_unsettleamt";
    }

    /**
     * Adds up the field named by getUnsettleAmtField over the "entry" collection, skipping null
     * values; a bill with no entries yields zero and is then skipped by the caller.
     */
    private BigDecimal getUnsettleAmt(DynamicObject bill) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            BigDecimal amt = entry.getBigDecimal(getUnsettleAmtField());
            sum = amt == null ? sum : sum.add(amt);
        }
        return sum;
    }
}
