/*
 * Plain holder for one scheme entry: a list of maps from keys to id lists, a customer id list, a
 * range, a rate, two day counts and an above flag. Getters and setters do no checking, so
 * primitive fields read 0 or false and object fields read null until set.
 */
package kd.fi.ar.business.baddebt.info;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 计提方案分录：主体映射（且）、排除的客户、区间、比例与账龄天数
 */
public class AccrualSchemeEntryInfo {

    /**
     * Each list element maps a key to a list of ids.
     */
    private List<Map<String, List<Long>>> list;
    private List<Long> custList;
    private String range;
    private BigDecimal rate;
    /**
     * Paired with endDays; both stay 0 unless set.
     */
    private int days;
    private boolean above;
    private int endDays;

    public List<Map<String, List<Long>>> getList() {
        return list;
    }

    public void setList(List<Map<String, List<Long>>> list) {
        this.list = list;
    }

    public List<Long> getCustList() {
        return custList;
    }

    public void setCustList(List<Long> custList) {
        this.custList = custList;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public boolean isAbove() {
        return above;
    }

    public void setAbove(boolean above) {
        this.above = above;
    }

    public int getEndDays() {
        return endDays;
    }

    public void setEndDays(int endDays) {
        this.endDays = endDays;
    }
}
