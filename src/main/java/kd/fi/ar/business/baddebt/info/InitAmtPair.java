/*
 * Keeps four running BigDecimal totals for one contact: receivable, advance, bad-debt and business
 * amounts. Each addAndGet method replaces its total with the sum and returns the new value, so a
 * caller can add and read in one step. The constructor values must be non-null, or the first add
 * on that total throws NullPointerException.
 */
package kd.fi.ar.business.baddebt.info;

import java.math.BigDecimal;

/**
 * 往来户期初金额：应收、预收、已占用坏账与业务金额
 */
public class InitAmtPair {

    private BigDecimal recAmt;
    private BigDecimal advancesAmt;
    private BigDecimal baddebtAmt;
    private BigDecimal bizAmt;

    public InitAmtPair(BigDecimal recAmt, BigDecimal advancesAmt, BigDecimal baddebtAmt, BigDecimal bizAmt) {
        this.recAmt = recAmt;
        this.advancesAmt = advancesAmt;
        this.baddebtAmt = baddebtAmt;
        this.bizAmt = bizAmt;
    }

    /**
     * Example: a total of 180 plus 20 stores and returns 200; a null argument throws.
     */
    public BigDecimal addAndGetRecAmt(BigDecimal amt) {
        return recAmt = recAmt.add(amt);
    }

    public BigDecimal addAndGetAdvancesAmt(BigDecimal amt) {
        return advancesAmt = advancesAmt.add(amt);
    }

    public BigDecimal addAndGetBaddebtAmt(BigDecimal amt) {
        return baddebtAmt = baddebtAmt.add(amt);
    }

    public BigDecimal addAndGetBizAmt(BigDecimal amt) {
        return bizAmt = bizAmt.add(amt);
    }

    public BigDecimal getRecAmt() {
        return recAmt;
    }

    public BigDecimal getAdvancesAmt() {
        return advancesAmt;
    }

    public BigDecimal getBaddebtAmt() {
        return baddebtAmt;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }
}
